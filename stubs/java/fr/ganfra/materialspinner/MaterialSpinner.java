package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Stand-in for the MaterialSpinner library, which no registry here serves: a plain Spinner whose
 * items are the ones of the adapter the app sets (LoginFragment puts its own "Selecione um usuário"
 * at position 0).
 */
public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
