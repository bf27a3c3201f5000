/*
 * A Tasks continuation with two modes that share one list. Mode 0 runs after a single child
 * listing and appends that listing's result collection to the list. Any other mode runs after the
 * combined task and returns the same list. Each mode throws IOException if its task failed, and
 * mode 0 also throws on a null result.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class ChildCollector implements Continuation {
    public final int mode;
    public final ArrayList collected;

    public ChildCollector(int mode, ArrayList collected) {
        this.mode = mode;
        this.collected = collected;
    }

    @Override
    public final Object then(Task task) throws IOException {
        switch (this.mode) {
            case 0:
                if (!task.isSuccessful() || task.getResult() == null) {
                    throw new IOException("searchChildren() failed");
                }
                Collection childResults = (Collection) task.getResult();
                // Every mode-0 collector in one recursive listing gets the same list, so each
                // child's results land in it.
                this.collected.addAll(childResults);
                return null;

            default:
                if (task.isSuccessful()) {
                    return this.collected;
                }
                throw new IOException("searchChildren() failed");
        }
    }
}
