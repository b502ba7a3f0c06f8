package com.talvovan.kiki.core;

/**
 * Handles for XML resources. Each value is 0x7F15 followed by an entry index, running from 0 to 2.
 */
public final class R$xml {
    public static final int backup_descriptor = 2132082688;
    public static final int default_configs = 2132082689;
    public static final int network_security_config = 2132082690;
}
