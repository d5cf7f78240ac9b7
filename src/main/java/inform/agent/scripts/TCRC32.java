package inform.agent.scripts;

import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import java.util.zip.CRC32;

import org.mozilla.javascript.Scriptable;

/**
 * Контрольная сумма CRC32 для скрипта: update(данные[, кодировка]), value - текущая сумма.
 */
public class TCRC32 extends SmartScriptableObject {
    private final CRC32 crc = new CRC32();

    public TCRC32(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "CRC32";
    }

    /** Строка (в кодировке codepage, по умолчанию UTF-8) или BinaryObject. */
    @FunctionTag
    public void update(Object data, Object codepage) throws Exception {
        byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
        if (bytes != null)
            crc.update(bytes);
    }

    @FunctionTag
    public void reset() {
        crc.reset();
    }

    @PropertyTag
    public double getValue() {
        return crc.getValue();
    }
}
