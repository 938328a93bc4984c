package com.torvaren.plugins.license

/**
 * Constants baked into the plugin JAR at build time.
 */
internal object PluginBuildConstants {
    /**
     * As a const, this value is inlined into callers at compile time; changing it means
     * recompiling them too.
     */
    const val VERSION: String = "1.0.0-dev.7"

    /**
     * Base64-encoded X.509 SubjectPublicKeyInfo (SPKI) public key.
     */
    const val PANO_PUBLIC_KEY_BASE64: String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq2foUAuVx3T3JwDS5wCl4UJBoY+TftHfRbVzLKoyKS1susJQKYzaIFGd9c8xtvxd9Jlb4hXJ2tZ9lHfJeWNlM0AUzK8p2jAxekWGlJ1yGyqDaC3i12NYwdYOCi6St6P8SSW/wIYX09xuDlPp8NP8HU5XtrwR9lMryPY8rT9W4DlpTY9Va4FGvt5W+zvIzif6YFo8b7Fltf+TzVlLf1p97UBvr5DdISuOfK4ITyQihNkDNNeKG2AOejgD0R0zwKh8ThOEHKBjiUQTjULggS+NVhe1Q71BaMsjoLjVej9k3Yc172yOuANXT/DWHR1OYkf+H5aBQXUJnPRCUqtfJnXGGwIDAQAB"
}
