/*
 * Keeps only map points whose tags share at least one id with the filter's tags. setTags must be
 * called first, because it builds the id array that pointMatch reads.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointFilter {
    private List<Tag> tags;

    private String[] tagArray;

    public List<MapPoint> filterPoints(List<MapPoint> points)
    {
        List<MapPoint> results = new ArrayList<>();
        if(points != null)
        {
            for (MapPoint point : points)
            {
                if (pointMatch(point))
                {
                    results.add(point);
                }
            }
        }
        return results;
    }

    /**
     * The result equals match, since applicable stays true: with no tag ids every point passes, a
     * point with no tags passes, and otherwise one shared tag is enough, e.g. filter ids {a, b}
     * and point tags [c, b] match on b.
     */
    public boolean pointMatch(MapPoint point)
    {
        boolean applicable = true;
        boolean match = false;

        if(tagArray !=null && tagArray.length > 0)
        {
            applicable = true;

            if(point.tags != null && point.tags.size() != 0) {
                for (String tag : point.tags) {
                    if (Arrays.asList(tagArray).contains(tag)) {
                        match = true;
                        break;

                    }
                }
            }
            else{
                match = true;
            }
        }
        else
        {
            match = true;
        }

        return !applicable || match;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Caches each tag's _id in tagArray; null tags leave an empty array, which lets every point
     * pass.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
        tagArray = new String[0];
        if(tags != null)
        {
            tagArray = new String[tags.size()];
            for(int i = 0; i < tags.size(); i++)
            {
                tagArray[i] = tags.get(i)._id;
            }
        }
    }

}
