package com.drasatia.studio.core.box.feed;

import com.drasatia.client.webservice.LoginAndPasswordImpl;

/**
 * {@link LoginAndPasswordImpl} with no login and no password.
 */
public class NullLoginAndPassword extends LoginAndPasswordImpl {
	public NullLoginAndPassword(String pContext) {
		// Both login and password are null; only the context is set.
		super(pContext, null, null);
	}
}
