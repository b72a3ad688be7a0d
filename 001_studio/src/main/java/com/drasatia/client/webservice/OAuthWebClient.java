package com.drasatia.client.webservice;

import neo.util.stats.CompositeStatusSource;

import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.auth.bearer.BearerToken;
import org.codehaus.httpcache4j.auth.bearer.BearerTokenChallenge;
import org.codehaus.httpcache4j.cache.CacheStorage;

/**
 * A {@link WebClient} that sends an OAuth access token (Bearer) instead of a password: it logs in
 * with the token as the password.
 */
public class OAuthWebClient extends WebClient {

    public OAuthWebClient(String pEndpoint, CacheStorage pCacheStorage, LoginAndPasswordProvider pProxyCredentials,
            ConnectionConfiguration pConfiguration, CompositeStatusSource pStatusSource) {
        super(pEndpoint, pCacheStorage, pProxyCredentials, pConfiguration, pStatusSource);
    }

    @Override
    protected Challenge createChallenge(String pUser, String pToken) {
        // pUser is ignored; only the token goes into the challenge.
        return new BearerTokenChallenge(new BearerToken(pToken));
    }

    @Override
    protected String getAuthorization(Challenge pChallenge) {
        // Replaces WebClient's Basic header, which casts to UsernamePasswordChallenge. For token
        // "abc" this gives "Bearer abc".
        return "Bearer " + pChallenge.getIdentifier();
    }
}
