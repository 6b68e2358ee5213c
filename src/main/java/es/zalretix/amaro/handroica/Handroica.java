/*
 * Shows the eleven fit parameters kept as floats in the private "preferencias" file and saves them
 * before a fit is started. Each field's id entry name is its preference key, so a layout id and
 * its stored value must keep the same name. onResume reloads every field each time the screen
 * returns, so values written by PhaseShift appear here. A fit button saves all fields and starts
 * PhaseShift with spin 0 or 1. The help and credits buttons only open a dialog.
 */
package es.zalretix.amaro.handroica;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Handroica extends Activity implements View.OnClickListener {
// campos de la tabla; la clave de cada uno en las preferencias es el nombre de su id
int campos[]={R.id.lambda00,R.id.lambda01,R.id.lambda10,R.id.lambda11,R.id.R00,R.id.R01,R.id.R10,R.id.R11,
		R.id.Emax,R.id.tolerancia,R.id.resolucion};
/**
 * Set in onCreate, which always runs before onResume and onClick read it.
 */
SharedPreferences misDatos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        misDatos=getSharedPreferences("preferencias", MODE_PRIVATE);
        //Matter (button1) y He (button4) quedan desactivados
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button5).setOnClickListener(this);
        findViewById(R.id.button6).setOnClickListener(this);
    }

//muestra las preferencias, con lo que PhaseShift haya guardado
    @Override
    protected void onResume(){
    	super.onResume();
    	// A key never stored shows as "0.0", because the default float is turned into text.
    	for(int i=0;i<campos.length;i++)
    		((EditText)findViewById(campos[i])).setText(""+misDatos.getFloat(clave(campos[i]),(float)0.000));
    }

    /**
     * Gives the id's entry name, so R.id.Emax gives the key "Emax".
     */
    String clave(int id){
    	return getResources().getResourceEntryName(id);
    }

    public void onClick(View boton){
    	int id=boton.getId();
    	if(id==R.id.button5||id==R.id.button6){	//ayuda o creditos
    		Dialog dialogo=new Dialog(this);
    		dialogo.setContentView(id==R.id.button5?R.layout.help:R.layout.credits);
    		dialogo.show();
    		return;
    	}
    	//guardar datos y lanzar el ajuste
    	SharedPreferences.Editor miEditor=misDatos.edit();
    	// Every field is parsed before anything is committed. If the first bad field is
    	// tolerancia, its toast reads "Not a number: tolerancia" and the editor is dropped, so
    	// nothing is stored or started.
    	for(int i=0;i<campos.length;i++){
    		String texto=((EditText)findViewById(campos[i])).getText().toString();
    		try {
    			miEditor.putFloat(clave(campos[i]),Float.parseFloat(texto));
    		} catch (NumberFormatException e){
    			Toast.makeText(this,"Not a number: "+clave(campos[i]), Toast.LENGTH_LONG).show();
    			return;
    		}
    	}
    	// commit writes synchronously, so the new values are stored before PhaseShift starts.
    	miEditor.commit();
    	Intent intent=new Intent(this,PhaseShift.class);
    	// button2 gives spin 0 and any other fit button gives 1.
    	intent.putExtra(PhaseShift.spinExtra,id==R.id.button2?0:1);
    	startActivity(intent);
    }
}//Handroica
