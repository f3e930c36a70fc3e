package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    private final String saved = System.getProperty("java.security.krb5.conf");

    @AfterEach
    void restore() throws Exception {
        if (saved == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", saved);
        }
        Config.refresh();
    }

    @Test
    void readsSectionsRealmsAndLibdefaults(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("krb5.conf");
        Files.writeString(conf, String.join("\n",
                "# comment",
                "[libdefaults]",
                "  default_realm = EXAMPLE.COM",
                "  default_tkt_enctypes = des3-cbc-sha1 rc4-hmac bogus des-cbc-crc",
                "  clockskew = 0x12c",
                "[realms]",
                "  EXAMPLE.COM = {",
                "    kdc = kdc1.example.com:88",
                "    kdc = kdc2.example.com",
                "  }",
                "  OTHER.ORG = {",
                "    master_kdc = master.other.org",
                "    kdc = kdc.other.org",
                "  }",
                "[capaths]",
                "  EXAMPLE.COM = {",
                "    OTHER.ORG = MIDDLE.NET",
                "  }",
                ""));
        System.setProperty("java.security.krb5.conf", conf.toString());
        Config.refresh();
        Config cfg = Config.getInstance();

        assertEquals("EXAMPLE.COM", cfg.getDefaultRealm());
        assertEquals("kdc1.example.com:88", cfg.getMasterKDC("EXAMPLE.COM"));
        assertEquals("master.other.org", cfg.getMasterKDC("OTHER.ORG"));
        assertEquals("MIDDLE.NET", cfg.getDefault("OTHER.ORG", "EXAMPLE.COM"));
        assertArrayEquals(new int[] {16, 23, 1}, cfg.defaultEtype("default_tkt_enctypes"));
        assertEquals(300, cfg.getDefaultIntValue("clockskew", "libdefaults"));
        assertEquals(Integer.MIN_VALUE, cfg.getDefaultIntValue("missing", "libdefaults"));
        assertNull(cfg.getDefault("kdc", "NOWHERE"));
    }
}
