package com.renvivex.library.authlogin;

/**
 * The app's side of a sign-out: forgets the session and the sign-in app it came from, so the next
 * launch does not take that session back.
 */
public final class AuthLoginClient {

    private AuthLoginClient() {
    }

    public static void logout() {
        AuthStorage.clear(AuthManager.serviceClient.getContext());
    }
}
