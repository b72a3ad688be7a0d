/*
 * Signs a user in through a browser redirect flow. A local receiver supplies a redirect address,
 * and the embedded JavaFX browser opens the auth path on the given base. The code caught at that
 * redirect is then posted to the token path. The access_token in the JSON reply becomes the
 * password of a User with an empty name. Any failure prints its trace and yields null, and the
 * finally block stops the receiver on every path.
 */
package com.drasatia.studio.core.auth;

import com.drasatia.client.webservice.HttpClientFactory;
import com.drasatia.common.util.JSONMap;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.User;
import com.drasatia.studio.core.browser.javafx.JavaFXBrowserComponent;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class GoogleOpenIDProvider extends AbstractOpenIDProvider
{
	@Override
	public User authenticate(URI pBaseURI) throws Exception
	{
		HttpClient lClient = HttpClientFactory.createHttpClient();
		
		VerificationCodeReceiver lReceiver = new LocalServerReceiver();
		String lRedirectURI = lReceiver.getRedirectUri();
		
		try {
			JavaFXBrowserComponent lBrowser = new JavaFXBrowserComponent();
			lBrowser.navigate(URI.create(String.format("%s/%s?redirect_uri=%s", pBaseURI, getAuthURI(), lRedirectURI)));
			ContentStudio.getInstance().getMainView().setComponent(lBrowser);
			ContentStudio.getInstance().show(ContentStudio.getInstance().getMainView());
			// Blocks until the redirect reaches the local receiver with the code, so the browser
			// view has to be showing first for the user to finish login.
			String lCode = lReceiver.waitForCode();
			HttpPost lPost = new HttpPost(String.format("%s/%s?redirect_uri=%s&code=%s", pBaseURI, getTokenURI(), lRedirectURI, lCode));
			HttpResponse lResponse = lClient.execute(lPost);
			String lJSON = IOUtils.toString(lResponse.getEntity().getContent());
			JSONMap lTokenResponse = new JSONMap(lJSON);
			return new User("", lTokenResponse.getAsString("access_token").toCharArray());
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			lReceiver.stop();
		}
	}	
}
