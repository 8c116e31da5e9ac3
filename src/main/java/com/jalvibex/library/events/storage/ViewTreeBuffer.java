/*
 * Buffers view-tree events and exports them as a JSON file with a "viewTrees" array and version 1;
 * each add then waits for its scheduled write.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.io.IOException;
import java.util.List;

class ViewTreeBuffer extends EventBuffer<ViewTreeEvent>
{

    private static final String TAG = "k";

    /**
     * Routes every add through addViewTree, which calls super.addEvent, so the override does not
     * recurse.
     */
    @Override
    public boolean addEvent(final ViewTreeEvent event, final boolean defer) {
        return this.addViewTree(event, defer);
    }

    public ViewTreeBuffer()
    {
        super(TAG);
    }

    public void writeViewTrees(final List<String> filePathsViewTrees, final long timestampMin, final String filePathTarget) throws IOException
    {
        writeJsonFile(filePathsViewTrees, timestampMin, filePathTarget, "viewTrees", 1);
    }

    /**
     * The second argument is passed on as the defer flag; waitForSubmit then waits at most five
     * seconds for the scheduled write and logs any failure.
     */
    public boolean addViewTree(final ViewTreeEvent viewTree, final boolean synchronously)
    {
        boolean savedToBuffer = super.addEvent(viewTree, synchronously);
        waitForSubmit();
        return savedToBuffer;
    }
}
