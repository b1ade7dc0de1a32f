package com.alralia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import app.family.FamilyActivity;

//Notificación push personalizada (tipo "Personalizada") que el usuario ha pulsado: muestra su título y su mensaje
public class NotificationActivity extends FamilyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        applyEmptyTitle(true);

        Bundle extras = getIntent().getExtras();
        TextView title = findViewById(R.id.tituloNotificacion);
        TextView message = findViewById(R.id.mensajeNotificacion);
        // Opened without extras, both texts keep the layout's own text. A missing key shows an
        // empty text.
        if (extras != null) {
            title.setText(extras.getString("titulo", ""));
            message.setText(extras.getString("mensaje", ""));
        }
    }
}
