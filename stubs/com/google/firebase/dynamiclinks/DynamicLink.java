// Part of the Dynamic Links stand-in (see FirebaseDynamicLinks): the long link's builder, whose
// parameters become the query of the long link, and the short link built from it.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the long link by putting the link and the iOS, social and analytics parameters into the
 * domain prefix's query, then makes the short link locally instead of asking the Dynamic Links
 * server, and records it in FirebaseDynamicLinks so getDynamicLink can resolve it only within this
 * process.
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private final Map<String, String> params = new LinkedHashMap<>();
        private Uri link;
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The Android parameters are ignored, so no Android keys reach the long link, unlike the
         * real builder, which adds them.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return buildShortDynamicLink(ShortDynamicLink.Suffix.UNGUESSABLE);
        }

        /** The short link: the domain prefix and a path made from the long link's hash. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("A dynamic link needs a link and a domain URI prefix"));
            }
            Uri.Builder longLink = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> p : params.entrySet()) longLink.appendQueryParameter(p.getKey(), p.getValue());
            String code;
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink.build().toString().getBytes(StandardCharsets.UTF_8));
                code = new BigInteger(1, hash).toString(36);
            } catch (NoSuchAlgorithmException e) {
                return Tasks.forException(e);
            }
            // The path is the first 4 characters (SHORT) or 17 (any other suffix) of the base-36
            // SHA-256 of the long link, so the same long link always gives the same short link.
            Uri shortLink = Uri.parse(domainUriPrefix + "/" + code.substring(0, suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17));
            links.shortLinks.put(shortLink.toString(), link);
            return Tasks.forResult(() -> shortLink);
        }
    }

    public static final class AndroidParameters {
        private AndroidParameters() {
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> params;

        private IosParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder(String bundleId) {
                params.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                params.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return new IosParameters(params);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final Map<String, String> params;

        private SocialMetaTagParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder setTitle(String title) {
                params.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                params.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                params.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(params);
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final Map<String, String> params;

        private GoogleAnalyticsParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder setSource(String source) {
                params.put("utm_source", source);
                return this;
            }

            public Builder setMedium(String medium) {
                params.put("utm_medium", medium);
                return this;
            }

            public Builder setCampaign(String campaign) {
                params.put("utm_campaign", campaign);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(params);
            }
        }
    }
}
