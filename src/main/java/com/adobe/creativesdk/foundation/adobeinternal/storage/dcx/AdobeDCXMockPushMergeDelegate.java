/*
 * Answers push-merge state queries with fixed reply strings, ignoring the components and branches
 * passed in, and counts each call so the number of queries can be read back afterward.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

public class AdobeDCXMockPushMergeDelegate implements IAdobeDCXPushMergeDelegate
{
    /**
     * Both replies start as "unmodified"; these package-private fields can be reassigned by
     * same-package code to change what each callback returns.
     */
    String _componentStateReply = "unmodified";
    String _compositeStateReply = "unmodified";
    Integer _componentStateCallCount = 0;
    Integer _compositeStateCallCount = 0;


    @Override
    public String stateForMergedComponent (AdobeDCXComponent mergedComponent, AdobeDCXComponent pushedComponent)
    {
        _componentStateCallCount = _componentStateCallCount+1;
        return _componentStateReply;
    }

    @Override
    public String compositeStateForMergedBranch (AdobeDCXCompositeBranch mergedBranch, AdobeDCXCompositeBranch pushedBranch)
    {
        _compositeStateCallCount = _compositeStateCallCount+1;
        return _compositeStateReply;
    }

}
