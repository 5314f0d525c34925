/*
 * Filters a list of experiences against optional criteria: text that must occur, ignoring case, in
 * the name or description, allowed locales and difficulties, and length and duration ranges. Each
 * criterion left null, empty or zero is skipped, so a blank filter keeps every experience.
 */
package net.melvirix.android.jade.models;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ExperienceFilter
{
    public String text;

    public int lengthMin;
    public int lengthMax;
    public String[] locales;
    public int[] difficulties;
    public int durationMin;
    public int durationMax;

    public List<Experience> filterExperiences(List<Experience> experiences)
    {
        // A null input list gives an empty result, and matches keep their input order.
        List<Experience> results = new ArrayList<>();
        if(experiences != null)
        {
            for (Experience experience : experiences)
            {
                if (experienceMatch(experience))
                {
                    results.add(experience);
                }
            }
        }
        return results;
    }

    public boolean experienceMatch(Experience experience)
    {
        if(!Strings.isNullOrEmpty(text))
        {
            boolean matchText = false;
            // quote makes the text literal, so characters such as '.' or '(' are matched as
            // themselves and not as regex syntax.
            Pattern textPattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            if(experience.name != null && textPattern.matcher(experience.name).find())
            {
                matchText = true;
            }
            if(experience.description != null && textPattern.matcher(experience.description).find())
            {
                matchText = true;
            }
            if(!matchText)
            {
                return false;
            }
        }
        if(locales != null && locales.length > 0 && !Arrays.asList(locales).contains(experience.locale))
        {
            return false;
        }

        // An experience with difficulty 0 or less passes whatever difficulties holds.
        if(difficulties != null && difficulties.length > 0 && experience.difficulty > 0 && !Ints.contains(difficulties, experience.difficulty))
        {
            return false;
        }

        // Applies only when lengthMax is positive, and both ends are inclusive: with lengthMin 2
        // and lengthMax 10, a length of 10.0 passes and 10.5 fails.
        if(lengthMax > 0 && (experience.length < lengthMin || experience.length > lengthMax))
        {
            return false;
        }

        // Same rule for duration: a durationMin on its own, with durationMax 0, filters nothing.
        if(durationMax > 0 && (experience.duration < durationMin || experience.duration > durationMax))
        {
            return false;
        }

        return true;
    }
}
