package inform.adt;

/** Календарные части значения DateTime (month и day с 1). */
public class TimeInfo {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int mseconds;
}
