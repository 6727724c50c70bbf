package com.torravio.common.crypto;

import com.torravio.common.properties.PropertiesHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra las claves antes de enviarlas al servidor central (AES con la llave de
 * hbparam, texto en Base64 apto para URL y cookies)
 */
public class Decrypt {

    /**
     * Indica si el navegador ya envia las claves cifradas
     */
    public boolean isWebencrypt() {
        return PropertiesHandler.getConfig("hbparam").getBoolean("crypto.webencrypt");
    }

    public String encrypt(String pText) throws Exception {
        // The key is the UTF-8 bytes of crypto.key, and AES accepts only 16, 24 or 32 bytes, so
        // any other length fails at init.
        byte[] key = PropertiesHandler.getConfig("hbparam").getString("crypto.key").getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] data = cipher.doFinal(pText.getBytes(StandardCharsets.UTF_8));
        // Uses the URL-safe alphabet with no trailing "=", so the result needs no escaping in a
        // URL or cookie.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

}
