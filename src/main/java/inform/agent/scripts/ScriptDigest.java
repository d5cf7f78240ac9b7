package inform.agent.scripts;

import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.mozilla.javascript.Scriptable;

/**
 * Хэш (MD5, SHA-1, SHA-256) для скрипта: update(данные[, кодировка]); value - хэш как BinaryObject,
 * hex - он же строкой шестнадцатеричных цифр. Чтение значения не мешает продолжить update.
 */
public class ScriptDigest extends SmartScriptableObject {
    private final MessageDigest digest;

    public ScriptDigest(Scriptable scope, String algorithm) throws NoSuchAlgorithmException {
        setParentScope(scope);
        digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public String getClassName() {
        return "Digest";
    }

    /** Строка (в кодировке codepage, по умолчанию UTF-8) или BinaryObject. */
    @FunctionTag
    public void update(Object data, Object codepage) throws Exception {
        byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
        if (bytes != null)
            digest.update(bytes);
    }

    @FunctionTag
    public void reset() {
        digest.reset();
    }

    private byte[] current() throws CloneNotSupportedException {
        return ((MessageDigest) digest.clone()).digest();
    }

    @PropertyTag
    public BinaryObject getValue() throws CloneNotSupportedException {
        return new BinaryObject(current());
    }

    @PropertyTag
    public String getHex() throws CloneNotSupportedException {
        return CryptoUtils.bytesToHex(current());
    }
}
