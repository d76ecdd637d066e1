/*
 * Shows the terms screen. It hides the view with id layour_already_accepted when agbs.dat holds
 * exactly "true". Accepting writes "true" to that file, starts the Configuration activity and
 * closes this screen. Aborting only closes it.
 */
package de.tormetra.rnv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import de.tormetra.rnv.R;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;

/**
 * Activity that shows the AGB and asks the user to accept them
 *
 */
public class AGBScreen extends RNVBaseActivity { 

    /** Hook-Method für initiale Konfigurationen */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_agb);

        // The value stays null when reading throws an IOException, and then the view is left
        // visible.
        String agbs_accepted = null;

        try {

            //Read configured file
            agbs_accepted = new InternalFile(getApplicationContext()).readFile("agbs.dat");
        } catch (IOException e) {

            e.printStackTrace();
        }

        if (agbs_accepted != null) {

            // The comparison is exact and case-sensitive, so "TRUE" or "true " leave the view
            // shown.
            if (agbs_accepted.equals("true")) {

                findViewById(R.id.layour_already_accepted).setVisibility(View.GONE);
            }
        }
        
        final Button buttonAccept = (Button) findViewById(R.id.layout_accept_button);
        Button buttonAbort = (Button) findViewById(R.id.layout_abort_button);

        // Set OnClickListener to Accept button
        buttonAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    //Write configured file
                    new InternalFile(getApplicationContext()).writeFile("agbs.dat", "true");
                } catch (IOException e) {

                    e.printStackTrace();
                }

                //Switch to Configuration Activity
                Intent intent = new Intent(activityContext, Configuration.class);
                // The Configuration activity is started before finish(), so back navigation does
                // not return to this screen.
                startActivity(intent);
                finish();
            }
        });

        // set OnClickLisener to abort button
        buttonAbort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Close the Activity
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

}
