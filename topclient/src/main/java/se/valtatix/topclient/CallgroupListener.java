package se.valtatix.topclient;

/**
 * Callbacks for a callgroup's members being added, removed or updated.
 */
public interface CallgroupListener {

    public void onNewCallgroupMember(CallgroupMember member);
    public void onRemovedCallgroupMember(CallgroupMember member);
    public void onCallgroupMemberUpdate(CallgroupMember member);
    
}
