/*
 * Dialog with four mode buttons and a close button: close only dismisses it, and each mode button
 * dismisses it and opens DPCFScreen with a plan mode from 0 to 3 and the date extra set to the
 * text "null".
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.sellero.sfa.R;

public class QuickDPCFAccessDialog extends Dialog implements View.OnClickListener {

    private Button d;
    private Button p;
    private Button f;
    private Button c;
    private Button close;

    /**
     * Used for the title and width resources and to start DPCFScreen.
     */
    private Context ctx;

    public QuickDPCFAccessDialog(Context ctx) {
        super(ctx);
        this.ctx = ctx;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.quick_dpcf_edition_dialog);
        this.setTitle(this.ctx.getResources().getString(R.string.reports_dialog_option_DPCF));

        // ustawienie szerokosci okna
        getWindow().getAttributes().width = (int) (320 * ctx.getResources().getDisplayMetrics().density);

        // inicjalizacja ODWOLAN do kontrolek
        this.d = (Button) findViewById(R.id.quickDPCFDialogButtonD);
        this.p = (Button) findViewById(R.id.quickDPCFDialogButtonP);
        this.c = (Button) findViewById(R.id.quickDPCFDialogButtonC);
        this.f = (Button) findViewById(R.id.quickDPCFDialogButtonF);
        this.close = (Button) findViewById(R.id.quickDPCFDialogClose);

        // ustawienie listenerow
        this.d.setOnClickListener(this);
        this.p.setOnClickListener(this);
        this.c.setOnClickListener(this);
        this.f.setOnClickListener(this);
        this.close.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == this.close)
            this.dismiss();
        else {
            // Buttons map to d = 1, p = 2, c = 3, f = 4; one is subtracted when it is sent, so
            // button c sends 2.
            int mode = -1;

            if (v == this.d)
                mode = 1;
            else if (v == this.p)
                mode = 2;
            else if (v == this.c)
                mode = 3;
            else if (v == this.f)
                mode = 4;

            Intent intent = new Intent(this.ctx, DPCFScreen.class);
            intent.putExtra("dpcf_plan_mode", mode - 1);
            // The date is the four-letter string "null", not a Java null.
            intent.putExtra("dpcf_plan_date", "null");

            // Dismissed before the new screen starts.
            this.dismiss();

            this.ctx.startActivity(intent);
        }
    }

}
