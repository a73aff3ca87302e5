package es.rentador.chemplast;

import android.content.Context;

/**
 * A drawer option that runs an action instead of opening a screen.
 */
public interface ContextAction {
    void perform(Context context);
}
