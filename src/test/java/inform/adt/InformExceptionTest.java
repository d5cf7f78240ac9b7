/*
 * Checks that wrap returns an InformException unchanged, and otherwise wraps the exception as the
 * cause and reuses its message, or its class name when there is no message, as with a bare
 * NullPointerException.
 */
package inform.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class InformExceptionTest {
    @Test
    void wrapKeepsInformExceptionsAndCarriesCauseAndDetails() {
        InformException ie = new InformException("m");
        assertSame(ie, InformException.wrap(ie));
        IOException io = new IOException("disk");
        InformException w = InformException.wrap(io);
        assertEquals("disk", w.getMessage());
        assertSame(io, w.getCause());
        assertEquals("java.lang.NullPointerException", InformException.wrap(new NullPointerException()).getMessage());
        // wrap with a text makes that text the message; toString then adds the cause's message and
        // each detail on its own line, in the order they were added.
        InformException m = InformException.detail(InformException.wrap(io, "Ошибка"), "узел: 5").detail("x");
        assertEquals("Ошибка", m.getMessage());
        assertEquals("inform.adt.InformException: Ошибка\ndisk\nузел: 5\nx", m.toString());
    }
}
