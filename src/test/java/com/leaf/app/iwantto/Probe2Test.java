package com.leaf.app.iwantto;

import static com.leaf.app.iwantto.UiSteps.*;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import start.AppTest;

public class Probe2Test extends AppTest {
    @Test public void probe() throws Exception {
        loginAsAlice();
        com.leaf.app.iwantto.appointment.MakeAppointmentActivity screen = open(com.leaf.app.iwantto.appointment.MakeAppointmentActivity.class, new Intent().putExtra("userid", 102));
        until(() -> text(screen).contains("A-1-2, Taman Melati Residence"), 10000);
        click(screen, screen.getString(com.leaf.appsdk.R.string.select_date));
        DatePickerDialog d = (DatePickerDialog) dialog();
        System.out.println("PROBE shown=" + d.isShowing() + " pickerShown=" + d.getDatePicker().isShown());
        View v = d.getDatePicker(); while (v != null) { System.out.println("PROBE " + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " attached=" + v.isAttachedToWindow()); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
        pickDate(3);
        System.out.println("PROBE after " + text(screen) + " dialog=" + dialog() + " " + dialogText());
        until(() -> false, 300);
        System.out.println("PROBE after2 " + text(screen) + " dialog=" + dialog() + " " + dialogText());
    }
}
