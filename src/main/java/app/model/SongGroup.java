package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named group with the image urls of its songs. The list is stored as given, not copied.
 */
public class SongGroup implements Serializable {

    public SongGroup() {
    }

    public SongGroup(String groupId, String groupName, List<String> imageUrls) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.imageUrls = imageUrls;
    }

    private List<String> imageUrls;
    private String groupId;
    private String groupName;

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
