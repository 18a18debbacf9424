/*
 * Asks for a number in a text field, limited by an optional min, max and decimal scale from the
 * arguments, and sends the typed text to the task listener. initAlertDialogBuilder picks the
 * keyboard type, installs the filters from getInputFilters and wires a clear button;
 * InputFilterMinMax rejects edits that would break the limits. OK, the IME Done action and the
 * Enter key all go to onEditTextCompleted. It reports TASK_MODE_EDIT_TEXT_COMPLETED with the
 * "type" argument as URI and closes the dialog.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditNumberDialogFragment extends BaseDialogFragment {
    private int debug = 3;

    /**
     * Checks the text as it would read after each edit. The edit is dropped when the text is not a
     * number (a lone sign is kept when negatives are allowed), lies above max, lies below min while
     * negative, or has more decimals than scale. A null bound means no limit on that side.
     */
    public static class InputFilterMinMax implements InputFilter {

        private BigDecimal min;
        private BigDecimal max;
        /**
         * Zero or less forbids a decimal point; above zero it caps the digits after the point.
         */
        private int scale;

        public InputFilterMinMax( BigDecimal min, BigDecimal max, int scale ) {
            this.min = min;
            this.max = max;
            this.scale = scale;
        }

        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
            try {
                // build the text as it would be after this edit
                String a = dest.toString();
                // Removes the replaced range, then inserts source at dstart: dest "123" with the 2
                // replaced by "9" (dstart 1, dend 2) gives a = "13" and b = "193".
                a = a.substring( 0, dstart ) + a.substring( dend );
                String b = a.substring( 0, dstart ) + source.toString() + a.substring( dstart );
                BigDecimal input = AppUtil.getBigDecimal( b, (BigDecimal)null );
                // Text that AppUtil.getBigDecimal cannot turn into a number is refused, except a
                // lone sign when negatives are allowed.
                if ( input == null ) {
                    // With min -5, typing a lone "-" is kept so that a negative number can follow;
                    // with min 0 it is dropped.
                    if ( "-".equals( b ) && ( (null == min) || ( min.signum() < 0 ) ) ) {
                        return null;
                    }
                    return "";
                }
                // Checked on every keystroke, so a non-negative partial entry below min is kept,
                // as more digits may still reach it: with min 10, a first digit of 5 is kept.
                if ( (null != min) && ( input.signum() < 0 ) && ( input.compareTo( min ) < 0 ) ) {
                    return "";
                }
                // With max 100, typing another 0 after "100" gives 1000, and the edit is dropped.
                if ( (null != max) && ( input.compareTo( max ) > 0 ) ) {
                    return "";
                }
                if ( scale > 0 ) {
                    // pos is the index just after the point, or 0 when there is none: "1.234"
                    // gives pos 2 and 3 decimals, so scale 2 drops it.
                    int pos = b.indexOf( "." ) + 1;
                    if ( pos > 0 ) {
                        if ( b.length() - pos > scale ) {
                            return "";
                        }
                    }
                }
                else {
                    if ( b.contains( "." ) ) {
                        return "";
                    }
                }
            }
            catch ( NumberFormatException nfe ) {
                return "";
            }
            return null;
        }
    }

    public static EditNumberDialogFragment newInstance( String title, String type, String text, String hint, String annotation, int scale, String min, String max ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "type", type );
        bundle.putString( "text", text );
        bundle.putString( "hint", hint );
        bundle.putString( "annotation", annotation );
        bundle.putInt( "scale", scale );
        bundle.putString( "min", min );
        bundle.putString( "max", max );
        return newInstance( bundle );
    }
    public static EditNumberDialogFragment newInstance( Bundle bundle ) {
        EditNumberDialogFragment fragment = new EditNumberDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    protected EditText inputEditText = null;

    /**
     * Subclasses may override this to add filters; a min or max that AppUtil.getBigDecimal cannot
     * read becomes null, and that side then has no limit.
     */
    protected List<InputFilter> getInputFilters() {
        int scale = getArguments().getInt( "scale", 0 );
        BigDecimal min = AppUtil.getBigDecimal( getArguments().getString( "min" ), (BigDecimal)null );
        BigDecimal max = AppUtil.getBigDecimal( getArguments().getString( "max" ), (BigDecimal)null );
        List<InputFilter> filters = new ArrayList<>();
        filters.add( new InputFilterMinMax( min, max, scale ) );
        return filters;
    }

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        final String title = getArguments().getString( "title" );
        final String text = getArguments().getString( "text" );
        final String hint = getArguments().getString( "hint" );
        final String annotation = getArguments().getString( "annotation" );
        int scale = getArguments().getInt( "scale", 0 );
        BigDecimal min = AppUtil.getBigDecimal( getArguments().getString( "min" ), (BigDecimal)null );

        View view = getActivity().getLayoutInflater().inflate( R.layout.edit_text_view, null );
        inputEditText = (EditText)view.findViewById( R.id.InputEditText );
        // The preset text is set before the filters below are installed, so it is not checked
        // against min, max or scale.
        if ( !FenvaDorUtil.isNullOrNone( text ) ) {
            inputEditText.setText( text );
        }
        if ( !FenvaDorUtil.isNullOrNone( hint ) ) {
            inputEditText.setHint( hint );
        }

        // allow a sign only when no non-negative minimum is given
        int it = 0;
        // A scale above 0 adds the decimal flag so that a point can be typed: scale 2 with no min
        // gives number, decimal and signed.
        if ( scale > 0 ) {
            it = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if ( (min == null) || AppUtil.isMinus( min ) ) {
                it |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
        }
        else {
            it = InputType.TYPE_CLASS_NUMBER;
            if ( (min == null) || AppUtil.isMinus( min ) ) {
                it |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
        }
        inputEditText.setInputType( it );

        Button button = (Button)view.findViewById( R.id.InputClearButton );
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                inputEditText.setText( "" );
            }
        } );

        List<InputFilter> filters = getInputFilters();
        // setFilters replaces the field's existing filters, including any set by the layout.
        if ( filters.size() != 0 ) {
            inputEditText.setFilters( filters.toArray( new InputFilter[0] ) );
        }

        initEditText( inputEditText );

        TextView textView = (TextView)view.findViewById( R.id.AnnotationTextView );
        if ( FenvaDorUtil.isNullOrNone( annotation ) ) {
            textView.setVisibility( View.GONE );
        }
        else {
            textView.setText( annotation );
        }

        view.findViewById( R.id.BarcodeButton ).setVisibility( View.GONE );

        builder.setTitle( title );
        builder.setView( view );
        builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                onEditTextCompleted( dialog );
            }
        } );
        // Cancel only closes the dialog, and the listener then gets just the base dismissed map.
        builder.setNegativeButton( android.R.string.cancel, null );

        return builder;
    }

    protected void initEditText( EditText editText ) {
        editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // event is null for IME actions, so it is checked before its key code is read;
                // either path completes the edit and consumes the action.
                if ( (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ) {
                    // getDialog supplies the dialog here, because this listener is not handed a
                    // DialogInterface.
                    onEditTextCompleted( getDialog() );
                    return true;
                }
                return false;
            }
        } );
    }

    protected void onEditTextCompleted( DialogInterface dialog ) {
        String uri = getArguments().getString( "type" );
        if ( task != null ) {
            // The raw text is sent, not a parsed value, and it is not checked again: with min 10,
            // a typed 5 passes the filter and is sent as "5".
            String result = inputEditText.getText().toString();
            if ( debug > 2 ) {
                Log.v( "HOGE", "text=" + result );
            }
            Map<String, String> params = new HashMap<>();
            params.put( "TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED" );
            params.put( "RESULT", result );
            params.put( "URI", uri );
            task.taskCompleted( params );
        }
        // Dismissing leads to the base onDismiss, so the dismissed map follows the result.
        dialog.dismiss();
    }

}
