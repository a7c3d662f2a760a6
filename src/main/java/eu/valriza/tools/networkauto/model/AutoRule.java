package eu.valriza.tools.networkauto.model;

/**
 * One switching rule as stored in the rule database. type selects the trigger (1 screen on,
 * 2 idle after screen off, 5/6 at dateTime, 7/8 daily, 9/10 on the weekdays in days), odd types
 * switch on and even types switch off.
 */
public class AutoRule
{
    private long id;
    private String name;
    private long created;
    private int type;
    private int ordinal;
    private long dateTime;
    private boolean active;
    private int params;
    private int days;
    private long lastRun;

    public AutoRule(long id, String name, long created, int type, int ordinal, long dateTime,
                    boolean active, int params, int days, long lastRun)
    {
        this.id = id;
        this.name = name;
        this.created = created;
        this.type = type;
        this.ordinal = ordinal;
        this.dateTime = dateTime;
        this.active = active;
        this.params = params;
        this.days = days;
        this.lastRun = lastRun;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getCreated() { return created; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getOrdinal() { return ordinal; }
    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
    public long getDateTime() { return dateTime; }
    public void setDateTime(long dateTime) { this.dateTime = dateTime; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public int getParams() { return params; }
    public int getDays() { return days; }
    public void setDays(int days) { this.days = days; }
    public long getLastRun() { return lastRun; }
    public void setLastRun(long lastRun) { this.lastRun = lastRun; }
}
