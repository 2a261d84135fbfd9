// Stand-in for Cafe Bazaar's in-app billing purchase (Purchase; the store's billing client is not served).
package com.farsitel.bazaar.iab;

public class Purchase {
    private final String developerPayload;
    private final String token;

    public Purchase(String developerPayload, String token) {
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
