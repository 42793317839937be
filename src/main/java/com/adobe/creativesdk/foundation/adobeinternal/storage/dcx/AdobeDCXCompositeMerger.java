/*
 * Rebuilds the current branch of a composite after a push by folding the pushed manifest and the
 * push journal into a mutable copy of the current branch. The single static method first checks
 * that the journal matches the composite's href and is complete, and that a current branch exists;
 * if any check fails it throws a DCX error. It then applies journal uploads and deletions to each
 * component of the copy, and adds components found only in the pushed manifest as pending
 * deletions. Finally it applies the journal data, lets the delegate choose the composite state if
 * nothing is left modified, and writes the copy to the current manifest path.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import com.adobe.creativesdk.foundation.internal.storage.model.util.AdobeStorageErrorUtils;

import java.net.URI;
import java.util.ArrayList;

/*
 Merges the pushed branch of a composite (together with its push journal)
 into the current branch, so that a push can be retried after the current
 manifest has been modified in the meantime.
 */
public class AdobeDCXCompositeMerger {

    // convenience method to merge with current in one call
    static AdobeDCXCompositeBranch mergePushedBranchWithCurrentOfComposite(AdobeDCXComposite targetComposite,
                                                                           IAdobeDCXPushMergeDelegate delegate) throws AdobeDCXException {
        // These checks run only when assertions are enabled, so in normal builds they do not guard
        // against null arguments.
        assert targetComposite != null : "Parameter composite must not be null";
        assert delegate != null : "Parameter delegate must not be null";

        try {
            // create merge branches
            boolean allComponentsAreUnmodified = true;
            AdobeDCXPushJournal journal = AdobeDCXPushJournal.journalForCompositeWithError(targetComposite,
                    targetComposite.getPushJournalPath());
            String journalCompositeHref = journal.getCompositeHref();
            // The href comparison is skipped when the composite has no href yet. In that case the
            // journal's href is adopted near the end of the method.
            if (targetComposite.getHref() != null && !journalCompositeHref.equals(targetComposite.getHref().toString())) {
                String details = String
                        .format("Composite href in journal %s doesn't match the href from the composite %s",
                                journalCompositeHref, targetComposite.getHref().toString());
                throw AdobeStorageErrorUtils.createDCXError(AdobeDCXErrorCode.AdobeDCXErrorInvalidJournal, details,
                        null, targetComposite.getPushJournalPath());
            }
            // A journal that is not marked complete aborts the merge with an IncompleteJournal
            // error before any manifest is read.
            if (!journal.isComplete()) {
                String details = String.format("Journal is not complete.");
                throw AdobeStorageErrorUtils.createDCXError(AdobeDCXErrorCode.AdobeDCXErrorIncompleteJournal, details,
                        null, targetComposite.getPushJournalPath());
            }
            // the pushed branch
            AdobeDCXManifest pushedManifest = AdobeDCXManifest
                    .createManifestWithContentsOfFile(targetComposite.getPushedManifestBasePath());
            // The pushed branch is used only at the end, as the second argument when the delegate
            // picks the composite state.
            AdobeDCXCompositeBranch pushedBranch = AdobeDCXCompositeMutableBranch
                    .getCompositeBranchWithComposite(targetComposite, pushedManifest);
            AdobeDCXCompositeBranch mergedBranch;
            if (targetComposite.getCurrent() != null) {
                // All edits go into a mutable copy, not into the current branch itself. This copy
                // is the branch that gets written and returned.
                mergedBranch = targetComposite.getCurrent().getMutableCopy();
            } else {
                mergedBranch = null;
            }
            AdobeDCXManifest mergedManifest;
            if (mergedBranch != null) {
                mergedManifest = mergedBranch.getManifest();
            } else {
                mergedManifest = null;
            }
            if (mergedBranch == null || mergedManifest == null) {
                String details = "Unable to read current manifest.";
                throw AdobeStorageErrorUtils.createDCXError(AdobeDCXErrorCode.AdobeDCXErrorManifestReadFailure,
                        details);
            }
            //
            // merges the pushed branch and journal into the current branch
            //
            // handle composite delete
            if (journal.isCompositeHasBeenDeleted()) {
                // If composite pushed for deletion, then merged should have
                // it's status updated as deleted.
                mergedManifest.setCompositeState("committedDelete");
            } else {

                // This list records every id of the current manifest. The second loop uses it to
                // find components that exist only in the pushed manifest.
                ArrayList<String> componentIdsInMergedManifest = new ArrayList<String>(mergedManifest.getAllComponents().size());

                // The loop iterates a key list collected up front, even though it updates and
                // removes entries of the same manifest, and it re-reads each component by id.
                ArrayList<String> allComponentIds = AdobeDCXUtils.getAllKeys(mergedManifest.getAllComponents());
                for (String componentId : allComponentIds) {
                    AdobeDCXComponent component = mergedManifest.getAllComponents().get(componentId);
                    AdobeDCXMutableComponent journaledComponent = journal.getUploadedComponent(component);
                    componentIdsInMergedManifest.add(componentId);
                    // Each component falls into one of three cases: the journal holds an uploaded
                    // version, a server deletion is pending, or the deletion has finished. A
                    // component that matches none of these stays as it is.
                    if (journaledComponent != null) {
                        // All journal components must have a pushed-manifest component
                        if (component.getState().equals("modified")) {
                            // only attempt to merge if there was a modification attempt in the intervening period
                            AdobeDCXComponent pushedComponent = pushedManifest.getAllComponents().get(
                                    componentId);
                            // If the component was modified locally since the push, the delegate
                            // sets its state by comparing the uploaded version with the pushed
                            // one. If it stays modified, it keeps the local component's length.
                            journaledComponent.setState(delegate.stateForMergedComponent(journaledComponent,
                                    pushedComponent));
                            if (journaledComponent.getState().equals(
                                    "modified")) {
                                journaledComponent.setLength(component.getLength());
                            }
                        }
                        // The journaled version replaces the manifest entry. The component
                        // returned here is the one the modification check below looks at.
                        component = mergedManifest.updateComponent(journaledComponent);
                    } else if (journal.componentIsPendingDeletion(component)) {
                        // A deletion that is still pending on the server is recorded as
                        // committedDelete in the merged manifest.
                        AdobeDCXMutableComponent mutableComponent = component.getMutableCopy();
                        mutableComponent.setState("committedDelete");
                        component = mergedManifest.updateComponent(mutableComponent);
                    } else if (journal.componentHasBeenDeleted(component)) {
                        // A finished deletion removes the component from the merged manifest.
                        // Setting it to null makes the check below skip it.
                        targetComposite.removeComponent(component, mergedManifest);
                        component = null;
                    }

                    // For example, if a single component is still modified after the merge, the
                    // flag becomes false and the composite state is left untouched.
                    if (allComponentsAreUnmodified
                            && component != null
                            && (component.getState().equals("modified") || component
                                    .getState().equals("pendingDelete"))) {
                        allComponentsAreUnmodified = false;
                    }
                }

                // An id found only in the pushed manifest is added back with state pendingDelete.
                // If addComponent returns the component, that state also clears the flag.
                for (String componentId : AdobeDCXUtils.getAllKeys(pushedManifest.getAllComponents())) {
                    if (!componentIdsInMergedManifest.contains(componentId)) {
                        // Sanity Check: if there's something in in the pushed
                        // branch that we haven't merged over, it should be new
                        // from the push.
                        // Potential Merge Conflict
                        AdobeDCXComponent component = pushedManifest.getAllComponents().get(componentId);
                        AdobeDCXMutableComponent mutableComponent = component.getMutableCopy();
                        mutableComponent.setState("pendingDelete");
                        component = targetComposite.addComponent(mutableComponent, pushedManifest, null,
                                mergedManifest, false, null);
                        if (allComponentsAreUnmodified
                                && component != null
                                && (component.getState().equals("modified") || component
                                        .getState().equals("pendingDelete"))) {
                            allComponentsAreUnmodified = false;
                        }
                    }
                }
            }

            // Finally, updates the merged manifest with the journal data.
            journal.updateManifestWithJournalData(mergedManifest);

            // A composite without an href takes the one from the journal, both on the composite
            // object and in the merged manifest.
            if (targetComposite.getHref() == null && journalCompositeHref != null) {
                targetComposite.setHref(URI.create(journalCompositeHref));
                mergedManifest.setCompositeHref(URI.create(journalCompositeHref));
            }

            // The delegate decides the composite state from the merged and pushed branches only
            // when no component is modified or pending deletion but the manifest still says
            // modified.
            if (allComponentsAreUnmodified
                    && mergedManifest.getCompositeState().equals("modified")) {
                mergedManifest.setCompositeState(delegate.compositeStateForMergedBranch(mergedBranch, pushedBranch));
            }

            // Writes the merged manifest to the current manifest path, as the new current branch.
            mergedManifest.writeToFile(targetComposite.getCurrentManifestPath(), true);

            // The returned branch is the mutable copy whose manifest was just written as the
            // current manifest.
            return mergedBranch;
        } catch (AdobeDCXException e) {
            throw e;
        }
    }
}
