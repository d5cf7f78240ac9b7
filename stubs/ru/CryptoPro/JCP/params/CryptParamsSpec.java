// Stand-in for CryptoPro JCP/CAdES (not on Maven Central): the work is done by BouncyCastle. See README "Stand-ins".
package ru.CryptoPro.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * STAND-IN for CryptoPro JCP (not on Maven Central): only the members the agent calls.
 * Набор параметров ГОСТ 28147-89 по номеру; 14 - набор ТК26 "Z" (для ключей ГОСТ Р 34.10-2012),
 * остальные - набор КриптоПро "A".
 */
public class CryptParamsSpec implements AlgorithmParameterSpec {
    private final String oid;

    private CryptParamsSpec(String oid) {
        this.oid = oid;
    }

    public static CryptParamsSpec getInstance(int id) {
        return new CryptParamsSpec(id == 14 ? "1.2.643.7.1.2.5.1.1" : "1.2.643.2.2.31.1");
    }

    @Override
    public String toString() {
        return oid;
    }
}
