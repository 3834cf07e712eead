/*
 * Stand-in for Play services' One Tap BeginSignInRequest: which credentials the dialog offers.
 * The stand-in keeps whether id tokens (and for which server client id) and passwords are offered;
 * account filtering and auto-select are accepted and ignored.
 */
package com.google.android.gms.auth.api.identity;

public class BeginSignInRequest {

    private final GoogleIdTokenRequestOptions googleIdTokenRequestOptions;
    private final PasswordRequestOptions passwordRequestOptions;

    private BeginSignInRequest(GoogleIdTokenRequestOptions googleIdTokenRequestOptions,
                               PasswordRequestOptions passwordRequestOptions) {
        this.googleIdTokenRequestOptions = googleIdTokenRequestOptions;
        this.passwordRequestOptions = passwordRequestOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public GoogleIdTokenRequestOptions getGoogleIdTokenRequestOptions() {
        return googleIdTokenRequestOptions;
    }

    public PasswordRequestOptions getPasswordRequestOptions() {
        return passwordRequestOptions;
    }

    public static final class Builder {

        private GoogleIdTokenRequestOptions googleIdTokenRequestOptions = GoogleIdTokenRequestOptions.builder().build();
        private PasswordRequestOptions passwordRequestOptions = PasswordRequestOptions.builder().build();

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            this.googleIdTokenRequestOptions = options;
            return this;
        }

        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            this.passwordRequestOptions = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(googleIdTokenRequestOptions, passwordRequestOptions);
        }
    }

    public static class GoogleIdTokenRequestOptions {

        private final boolean supported;
        private final String serverClientId;

        private GoogleIdTokenRequestOptions(boolean supported, String serverClientId) {
            this.supported = supported;
            this.serverClientId = serverClientId;
        }

        public static Builder builder() {
            return new Builder();
        }

        public boolean isSupported() {
            return supported;
        }

        public String getServerClientId() {
            return serverClientId;
        }

        public static final class Builder {

            private boolean supported;
            private String serverClientId;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(supported, serverClientId);
            }
        }
    }

    public static class PasswordRequestOptions {

        private final boolean supported;

        private PasswordRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public static Builder builder() {
            return new Builder();
        }

        public boolean isSupported() {
            return supported;
        }

        public static final class Builder {

            private boolean supported;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions(supported);
            }
        }
    }
}
