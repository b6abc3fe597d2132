/*
 * Cache key that joins a source key and a signature. ImageLoaderUtil builds one from a GlideUrl
 * and an empty signature to find a URL's entry in Glide's disk cache.
 */
package com.torleto.client.tools.ImageLoader.key;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public class CompositeKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    public CompositeKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another CompositeKey whose source key and signature both match.
        if (!(o instanceof CompositeKey)) {
            return false;
        }
        else {
            CompositeKey other = (CompositeKey)o;
            return this.sourceKey.equals(other.sourceKey) && this.signature.equals(other.signature);
        }
    }

    @Override
    public int hashCode() {
        // Mixes the two hashes with a multiplier of 31: a source hash of 7 and a signature hash of
        // 3 give 31*7+3 = 220.
        int result = this.sourceKey.hashCode();
        result = 31 * result + this.signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{sourceKey=" + this.sourceKey + ", signature=" + this.signature + '}';
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The source key is written to the digest before the signature. Swapping the order changes
        // the resulting disk key, so a lookup by the other order would miss.
        this.sourceKey.updateDiskCacheKey(messageDigest);
        this.signature.updateDiskCacheKey(messageDigest);
    }
}
