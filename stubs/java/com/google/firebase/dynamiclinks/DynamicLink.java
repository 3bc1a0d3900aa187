// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (a Firebase Dynamic Link): the link is
// https://<domain>/ with the deep link and the app parameters as query parameters.
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private String domain;
        private Uri link;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                uri.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null) {
                uri.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) {
                    uri.appendQueryParameter("isi", iosParameters.appStoreId);
                }
                if (iosParameters.minimumVersion != null) {
                    uri.appendQueryParameter("imv", iosParameters.minimumVersion);
                }
            }
            return new DynamicLink(uri.build());
        }

        /**
         * There is no shortening service here: the short link is the long one, which getDynamicLink
         * reads the same way.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri shortLink = buildDynamicLink().getUri();
            // Tasks.forResult gives a task that is already complete, whereas the real call
            // completes only after the link service answers.
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }

    public static class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            /**
             * For this app's own package.
             */
            public Builder() {
            }

            public AndroidParameters build() {
                return new AndroidParameters(ActivityThread.currentApplication().getPackageName());
            }
        }
    }

    public static class IosParameters {
        private final String bundleId;
        private final String appStoreId;
        private final String minimumVersion;

        private IosParameters(String bundleId, String appStoreId, String minimumVersion) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;
            private String minimumVersion;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion);
            }
        }
    }
}
