package inform.adt;

/** Часовой пояс, заданный фиксированным смещением от UTC в секундах. */
public class TimeZoneOffsetHost implements TimeZoneHost {
    private final int offset;

    public TimeZoneOffsetHost(int offset) {
        this.offset = offset;
    }

    @Override
    public int getTimeZoneOffset() {
        return offset;
    }
}
