package tech.selsavex.vpn

internal object UpdateAnchor {
    // Base64 X.509 SubjectPublicKeyInfo of a P-256 key.
    const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhOEbPJfesHVDNC9GGEDaE/sUI19TmpgfV40EDaMEHgz4yn0HvouxC7AT48oollIYo2xVdkai8PX8BEtqjz/EaQ=="
}
