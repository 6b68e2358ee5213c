/*
 * Robolectric tests that drive Handroica as a user would: they fill fields, click buttons and
 * check the preferences, toasts, dialogs and the started intent. ajusta follows a whole fit into
 * PhaseShift and back again. The helpers map a key name to its field through the resource id,
 * which reverses Handroica's clave.
 */
package es.zalretix.amaro.handroica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The app's jobs, run as a user runs them: the launcher screen, its fields and its buttons.
@RunWith(RobolectricTestRunner.class)
public class HandroicaTest {
	/**
	 * Same order as Handroica's campos, and each key is paired by index with a value in valores.
	 */
	String[] claves={"lambda00","lambda01","lambda10","lambda11","R00","R01","R10","R11","Emax","tolerancia","resolucion"};
	String[] valores={"1.5","-1.0","1.5","-1.5","0.5","1.5","0.5","1.5","350","0.5","0.01"};

	SharedPreferences misDatos(){
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferencias",Context.MODE_PRIVATE);
	}

	EditText campo(Handroica h,String clave){
		return (EditText)h.findViewById(h.getResources().getIdentifier(clave,"id",h.getPackageName()));
	}

	@Test
	public void start_showsMainFilledFromPreferencias(){
		// Written before setup, so onResume shows them. 1.25f prints "1.25", and the unset
		// tolerancia prints "0.0".
		misDatos().edit().putFloat("R10",1.25f).putFloat("Emax",350f).commit();
		Handroica h=Robolectric.buildActivity(Handroica.class).setup().get();
		assertEquals("1.25",campo(h,"R10").getText().toString());
		assertEquals("350.0",campo(h,"Emax").getText().toString());
		assertEquals("0.0",campo(h,"tolerancia").getText().toString());
		assertEquals(h.getString(R.string.S0),((TextView)h.findViewById(R.id.button2)).getText().toString());
		assertTrue(h.findViewById(R.id.button3).isEnabled());
		assertFalse(h.findViewById(R.id.button1).isEnabled());
		assertFalse(h.findViewById(R.id.button4).isEnabled());
	}

	@Test
	public void fit1S0_andKeepTheFit() throws InterruptedException {
		ajusta(R.id.button2,0);
	}

	@Test
	public void fit3S1_andKeepTheFit() throws InterruptedException {
		ajusta(R.id.button3,1);
	}

	void ajusta(int boton,int spin) throws InterruptedException {
		// setup runs create, start and resume, so the fields are already filled from preferences.
		ActivityController<Handroica> controlador=Robolectric.buildActivity(Handroica.class).setup();
		Handroica h=controlador.get();
		for(int i=0;i<claves.length;i++)campo(h,claves[i]).setText(valores[i]);
		h.findViewById(boton).performClick();
		// A delta of 0 works because both sides parse the same text to the same float.
		for(int i=0;i<claves.length;i++)
			assertEquals(claves[i],Float.parseFloat(valores[i]),misDatos().getFloat(claves[i],-99),0);
		// Robolectric records the intent instead of launching it. This pops that intent.
		Intent intent=shadowOf(h).getNextStartedActivity();
		assertEquals(PhaseShift.class.getName(),intent.getComponent().getClassName());
		assertEquals(spin,intent.getIntExtra(PhaseShift.spinExtra,-1));

		ActivityController<PhaseShift> ajuste=Robolectric.buildActivity(PhaseShift.class,intent).setup();
		PhaseShift ps=ajuste.get();
		ajuste.pause().resume();	//leaving and coming back while it computes stops nothing
		// hilo is the fit's thread, and the test waits up to a minute for it to end.
		ps.hilo.join(60000);
		assertEquals("MINIMUM FOUND!",ps.texto3);
		assertEquals(15,ps.nDatosExp);
		// For spin 1, fitted is lambda10, lambda11, R10 and R11, and otros holds the spin 0 keys,
		// which must come back unchanged.
		String fitted[]=claves(spin),otros[]=claves(1-spin);
		double inicio[]=new double[4];
		for(int i=0;i<4;i++)inicio[i]=Double.parseDouble(valor(fitted[i]));
		assertTrue(ps.chiCuadro(ps.xvar)<ps.chiCuadro(inicio));
		double x[]=ps.xvar.clone();
		// Pausing PhaseShift is what stores the fitted values and shows the toast.
		ajuste.pause();
		assertEquals("Data stored",ShadowToast.getTextOfLatestToast());
		// Resuming reruns onResume, which rereads the stored values into the fields.
		controlador.pause().resume();
		for(int i=0;i<4;i++){
			// The stored float must equal format(x,6), and the field text must equal its string.
			assertEquals(ps.format(x[i],6),misDatos().getFloat(fitted[i],-99),0);
			assertEquals(""+ps.format(x[i],6),campo(h,fitted[i]).getText().toString());
			assertEquals(valor(otros[i]),campo(h,otros[i]).getText().toString());
		}
	}

	// the keys of one spin's lambda and R, in PhaseShift's order of xvar
	String[] claves(int spin){
		return new String[]{"lambda"+spin+"0","lambda"+spin+"1","R"+spin+"0","R"+spin+"1"};
	}

	String valor(String clave){
		// indexOf gives -1 for an unknown key, so this is only called with keys from claves.
		return valores[Arrays.asList(claves).indexOf(clave)];
	}

	@Test
	public void emptyField_toastsAndNothingIsStoredOrStarted(){
		Handroica h=Robolectric.buildActivity(Handroica.class).setup().get();
		// An empty string makes parseFloat throw, so tolerancia fails.
		campo(h,"tolerancia").setText("");
		h.findViewById(R.id.button2).performClick();
		assertEquals("Not a number: tolerancia",ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h).getNextStartedActivity());
		// Emax comes before tolerancia and was already put in the editor, so its absence shows
		// that nothing was committed.
		assertFalse(misDatos().contains("Emax"));
	}

	String dialogo(int boton){
		Handroica h=Robolectric.buildActivity(Handroica.class).setup().get();
		h.findViewById(boton).performClick();
		Dialog d=ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The dialog's content view holds the layout, whose first child is the TextView being
		// checked.
		return ((TextView)((ViewGroup)d.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void help_showsLayoutHelp(){
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.potential),dialogo(R.id.button5));
	}

	@Test
	public void credits_showsLayoutCredits(){
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.author),dialogo(R.id.button6));
	}
}
