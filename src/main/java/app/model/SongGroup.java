package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named group holding song ids. The list is stored as given, not copied.
 */
public class SongGroup implements Serializable {

    public SongGroup() {
    }

    public SongGroup(String groupId, String groupName, List<String> songIds) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.songIds = songIds;
    }

    private List<String> songIds;
    private String groupId;
    private String groupName;

    public List<String> getSongIds() {
        return songIds;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
