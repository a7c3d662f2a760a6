package eu.valriza.tools.networkauto.tools;

import eu.valriza.tools.networkauto.model.AutoRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule look-ups over the application's rule database.
 */
public class RuleRepository
{
    public static List<AutoRule> findAll(TMApplication app)
    {
        return app.getDatabase().getRules();
    }

    public static AutoRule findById(TMApplication app, long id)
    {
        return app.getDatabase().getRule(id);
    }

    /** The rule with this name, any case; null if none. */
    public static AutoRule findByName(TMApplication app, String name)
    {
        for (AutoRule rule : findAll(app))
        {
            if (rule.getName().equalsIgnoreCase(name)) return rule;
        }
        return null;
    }

    public static List<AutoRule> findByType(TMApplication app, int type)
    {
        List<AutoRule> rules = new ArrayList<>();
        for (AutoRule rule : findAll(app))
        {
            if (rule.getType() == type) rules.add(rule);
        }
        return rules;
    }

    /** True when an active rule of this type exists. */
    public static boolean hasRuleType(TMApplication app, int type)
    {
        for (AutoRule rule : findByType(app, type))
        {
            if (rule.isActive()) return true;
        }
        return false;
    }

    /** "" when the rule was deleted, else the reason it was not. */
    public static String deleteRule(TMApplication app, AutoRule rule)
    {
        try
        {
            return app.getDatabase().deleteRule(rule.getId()) ? "" : "rule " + rule.getId() + " not found";
        }
        catch (Exception e)
        {
            return "" + e.getMessage();
        }
    }
}
