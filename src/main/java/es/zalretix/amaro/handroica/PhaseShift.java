package es.zalretix.amaro.handroica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.StringTokenizer;

public class PhaseShift extends Activity {
int spin;
public static final String spinExtra="spin"; //nombre de la variable en el intent que almacena el spin
final int ndeltas=2,nparametros=ndeltas*2;
double energy[]=new double[400],dat[][]=new double[400][5];	//Communication with datafile
double energyExp[]={1.,3.,5.,10.,20.,30.,40.,50.,70.,100.,150.,200.,250.,300.,350.};
double expdat[]=new double[20], expdatError[]=new double[20], deltaDeg[]=new double[20];
double Emax,tolerancia;
String texto,texto1="Minimum",texto2="Step",texto3="COMPUTING...";
SharedPreferences misDatos;
double lambda[][]={{0,0},{0,0}},Rdelta[][]={{0,0},{0,0}};
int nDatos,nDatosExp;
Thread hilo;
Plot plot;
boolean continuar=true;
double resolucion,xvar[]=new double[nparametros];	//Inverse scattering parameters

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//Lee spin pulsado
     	Intent intent=getIntent();
     	// spin indexes the rows of lambda and Rdelta, so it must be 0 or 1. It defaults to 0.
     	spin=intent.getIntExtra(spinExtra, 0);
		
		//leer preferencias
		leerPreferencias();	   
		//leer elfichero con datos
		leerDatos();
		//Establecer el Plot como la vista a mostrar en pantalla
		plot=new Plot(this);
		setContentView(plot);
		hilo= new Thread(plot);
		
		hilo.start();

    }
    
//Lee datos
    void leerDatos(){
    	int nfich=R.raw.phase1s0;  
    	if(spin==1)nfich=R.raw.phase3s1;  	
    	InputStream fIn1 = getResources().openRawResource(nfich);
    	InputStreamReader instream1 = new InputStreamReader(fIn1);
    	BufferedReader buffreader1 = new BufferedReader(instream1, 8192);
     	int iLinea = 0;
    	int iDato = 0;    	  
    	try {
    		do {
    			String line = buffreader1.readLine();
    			if(line==null){
    				fIn1.close();
    				instream1.close();          
    				buffreader1.close();
    				break;
    			}
    			iLinea++;
    			// After the header, each line holds an energy and then five values. Arrays hold at
    			// most 400 lines.
    			if (iLinea <= 4) continue; //las 4 primeras lineas son cabecera
    			StringTokenizer tokens= new StringTokenizer(line);  				
    			energy[iDato] = Double.parseDouble(tokens.nextToken());
    			for (int i=0;i<5;i++)
    				dat[iDato][i]=Double.parseDouble(tokens.nextToken());
    			iDato++;	 
    		}   while(true);
    	} catch (Exception e){
    		// Any read or parse error ends reading, and the lines read so far are kept.
    		texto="\n"+e;
    	}
    	nDatos=iDato;
    	texto=texto+"Datos: "+nDatos;	
    	//calculo de experimental values
    	nDatosExp=0;
    	// energyExp is ascending, so the loop stops at the first energy above Emax. expdat[i]
    	// lines up with energyExp[i] in chiCuadro only if every energy up to Emax finds a match in
    	// the file.
    	for(int i=0;i<energyExp.length&&energyExp[i]<=Emax;i++){
    		for(int j=0;j<nDatos;j++){
    			// File energies count as equal to an experimental energy within 0.01 MeV.
    			if(Math.abs(energyExp[i]-energy[j])<0.01){
    				double datMin,datMax;datMax=datMin=dat[j][0];    			
    				for(int k=1;k<5;k++){
    					double dato=dat[j][k];
    					if(datMax<dato)datMax=dato;
    					if(datMin>dato)datMin=dato; 
    				}    				
    				// Midpoint and half-spread of the five columns. For 9,10,11,12,13 this gives
    				// 11 ± 2.
    				expdat[i]=(datMax+datMin)/2; //media de las seudoexperiencias
    				expdatError[i]=(datMax-datMin)/2; //semiamplitud de las seudoexperiencias
    				if(expdatError[i]<tolerancia)expdatError[i]=tolerancia;
    				nDatosExp++;
    			}//if Eexp=Edat    		
    		}//for j
    	}//for i    		
    	}  
    
 // lee lambda y R de las preferencias    
    void leerPreferencias(){
		misDatos=getSharedPreferences("preferencias", MODE_PRIVATE);
		lambda[0][0]=misDatos.getFloat("lambda00",(float)0.000);
		lambda[0][1]=misDatos.getFloat("lambda01",(float)0.000);
		lambda[1][0]=misDatos.getFloat("lambda10",(float)0.000);
		lambda[1][1]=misDatos.getFloat("lambda11",(float)0.000);
		Rdelta[0][0]=misDatos.getFloat("R00",(float)0.000);
		Rdelta[0][1]=misDatos.getFloat("R01",(float)0.000);
		Rdelta[1][0]=misDatos.getFloat("R10",(float)0.000);
		Rdelta[1][1]=misDatos.getFloat("R11",(float)0.000);
		
		Emax=misDatos.getFloat("Emax",(float)0.000);
		tolerancia=misDatos.getFloat("tolerancia",(float)0.000);
		resolucion=misDatos.getFloat("resolucion",(float)0.000);		
		xvar[0]=lambda[spin][0];xvar[1]=lambda[spin][1];
		xvar[2]=Rdelta[spin][0];xvar[3]=Rdelta[spin][1];
		}

//Busqueda del minimo
    double minimiza(double paso){
    	int dimension=nparametros;
    	double[] xmas=new double[dimension],
    			xmenos=new double[dimension];
    	double[] x=new double[dimension];
    	int j;
    	for(int i=0;i<dimension;i++)x[i]=xvar[i];//inicializa el punto de partida
    	double minimo=chiCuadro(x),oldmin=minimo;		//algoritmo
    	boolean esMinimo=false;
    	while(!esMinimo){
    		for(int i=0;i<dimension;i++){
    			for(j=0;j<dimension;j++){//calcula los puntos en pasoX en la direccion i
    				double kroneker=0;
    				if(i==j)kroneker=1;
    				xmas[j]=x[j]+paso*kroneker;
    				xmenos[j]=x[j]-paso*kroneker;
    			}
    			//condiciones sobre R: positivos y R1>=R0
				if((i==3)&(xmenos[3]<xmenos[2]))xmenos[3]=x[3];
				if((i==2)&(xmas[3]<xmas[2]))xmas[2]=x[2];
				if((i==2)&(xmenos[2]<0))xmenos[2]=x[2];
				if((i==3)&(xmenos[3]<0))xmenos[3]=x[3];
				
				double valuemas=chiCuadro(xmas);	//busca el minimo en esa direccion
				if(valuemas<minimo){				// entre los puntos x +- pasoX
					minimo=valuemas;
					// xvar is updated in place and read by onDraw on the UI thread while this
					// runs.
					for(j=0;j<dimension;j++)xvar[j]=xmas[j];
				}
				double valuemenos=chiCuadro(xmenos);
				if(valuemenos<minimo){
					minimo=valuemenos;
					for(j=0;j<dimension;j++)xvar[j]=xmenos[j];
				}
				texto1="Minimum="+minimo;
    		}
    		
    		// minimo changes only on strict improvement, so exact equality means a whole sweep
    		// found nothing better at this step. A NaN minimo never improves either.
    		if(minimo==oldmin||Double.isNaN(minimo)){		// si el minimo deja de cambiar
    			esMinimo=true;// estamos en el minimo del paso actual
    		} else {	//si todavia estamos bajando
    			oldmin=minimo;	//actualizamos el punto de partida
    			for(int i=0;i<dimension;i++)x[i]=xvar[i];
    		}
    		}
    	return minimo;
    }//minimiza

    
//calcula el chicuadro 	
    double chiCuadro(double[] parametros){	
    	double valor=0;
	     	for(int i=0;i<nDatosExp;i++){ 
	     		double Elab=energyExp[i];
	     		// Side effect: deltaDeg holds the curve of the last parameters evaluated, and
	     		// onDraw plots that curve.
	     		deltaDeg[i]=desfasaje(Elab,parametros);
	     		// expdatError is at least tolerancia, so a positive tolerancia keeps this divisor
	     		// above zero.
	     		double sumando=(deltaDeg[i]-expdat[i])/expdatError[i];
	     		valor+=sumando*sumando;
	     	}
    	
    	// With nDatosExp=0 this is 0/0, giving NaN. No comparison with NaN succeeds, so minimiza
    	// then never moves and ends at once.
    	return valor/nDatosExp;
    }
    
//calcula el desfasaje
    double desfasaje(double Elab, double[] parametros){
    // Elab is halved to give the centre-of-mass energy. With Elab=10 MeV: Erel=5, epsilon≈0.1206
    // fm^-2, k≈0.347 fm^-1.
    double Erel=Elab/2.,muc2=469.5,hbarc=197.32,hbarc2=hbarc*hbarc;
    double delta=0,k,epsilon,twoMuH2=2.*muc2/hbarc2;
    	epsilon=twoMuH2*Erel;
    	k=Math.sqrt(epsilon);
    	// Each term uses strength parametros[i] at radius parametros[i+ndeltas] and builds on the
    	// previous delta, so the parameter order must stay lambda0, lambda1, R0, R1.
    	for (int i=0;i<ndeltas;i++){
    		double kr=k*parametros[i+ndeltas];
    		double alfak=parametros[i]/k;
    		double ctan=Math.tan(kr+delta);
    		double unotan=1./(1./ctan+alfak);
    		delta=Math.atan(unotan)-kr;
    	}//sum deltas
//en rango
    	if(spin==0){  
    		if(delta<=-Math.PI/2.)
    			while(delta<-Math.PI/2.)delta+=Math.PI;
    		if(delta>Math.PI/2.)
    			while(delta>Math.PI/2.)delta-=Math.PI;    	
    		}//if spin=0
    	if(spin==1){
    		if(delta<0)
    			while(delta<0.)delta+=Math.PI;
    		if(delta>Math.PI)
    			while(delta>Math.PI)delta-=Math.PI;
    		} //if spin=1
    	return 180.*delta/Math.PI;
    }//desfasaje

    @Override
    protected void onPause(){
    	super.onPause();
    //guardar datos
    	SharedPreferences.Editor miEditor=misDatos.edit();	//actualizar lambda e R en prefs
    	// Only the row of the current spin is overwritten. The other spin's stored values come
    	// back unchanged.
    	lambda[spin][0]=xvar[0];lambda[spin][1]=xvar[1];
    	Rdelta[spin][0]=xvar[2];Rdelta[spin][1]=xvar[3];
    	miEditor.putFloat("lambda00",format(lambda[0][0],6));
    	miEditor.putFloat("lambda01",format(lambda[0][1],6));
    	miEditor.putFloat("lambda10",format(lambda[1][0],6));
    	miEditor.putFloat("lambda11",format(lambda[1][1],6));
    	miEditor.putFloat("R00",format(Rdelta[0][0],6));
    	miEditor.putFloat("R01",format(Rdelta[0][1],6));
    	miEditor.putFloat("R10",format(Rdelta[1][0],6));
    	miEditor.putFloat("R11",format(Rdelta[1][1],6));

    	miEditor.commit();
      	Toast.makeText(this,"Data stored", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();//para el hilo
    	continuar=false;
    	if (hilo.isAlive())hilo.interrupt();
    }

//format float
	float format(double x,int cifras){
		// Cuts the decimal text to cifras characters, plus one for a minus sign. For example,
		// 0.123456789 becomes 0.1234.
		String cadena=""+x;
		if(cadena.indexOf('E')>0)cadena=new BigDecimal(cadena).toPlainString();	//sin notacion cientifica
		if(cadena.length()<=cifras)
			return Float.parseFloat(cadena);
		else{
			if(x<0)cifras++;
			return Float.parseFloat(cadena.substring(0, cifras));
		}
	}//format

//Clase para hacer las graficas	
    class Plot extends View implements Runnable{
    	int width,height,x0,y0,x1,y1,x,y,
    	 topMargin=30,margin=30;
    	Paint paint=new Paint(), paintRun, paint1,paint2, paint3;
    	Path path1;
    	double e0,e1,d0,d1;
    	
    	public Plot(Context context){
    		super(context);
    		paint.setColor(Color.BLACK);
    		paint.setTextSize(16);
    		
    		paintRun=new Paint();
    		paintRun.setColor(Color.RED);
    		paintRun.setTextSize(20);
    		
    		paint1=new Paint();
    		paint1.setColor(Color.BLACK);
    		paint1.setStyle(Paint.Style.STROKE);
    		paint1.setStrokeWidth(1);
    		
    		paint2=new Paint();
    		paint2.setColor(Color.RED);
    		paint2.setStyle(Paint.Style.STROKE);
    		paint2.setStrokeWidth(3); 			
    		path1=new Path();
    		
    		e0=0;e1=350;//range in Energy
    		d0=-20;d1=180;//range in Delta    		
    	}
    	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    		width=w;height=h;
    		x0=margin;x1=width-margin;
    		y0=height/2;y1=topMargin;//top;
    	}
    	protected void onDraw(Canvas canvas) {    		
    		canvas.drawColor(Color.WHITE);
    		texto="Neutron-Proton Phaseshift. SPIN="+spin;
    		canvas.drawText(texto,20,20,paint);
    		canvas.drawRect(x0, y0, x1, y1, paint1);
    		canvas.drawText(texto1,width/2-30,topMargin+20,paint);
    		canvas.drawText(texto2,width/2-30,topMargin+40,paint);
    		canvas.drawText(texto3,width/2-30,topMargin+65,paintRun);
    		//plot theoretical
    		x=coX(energy[0]);y=coY(dat[0][0]);
    		path1.moveTo(x,y);
    		for(int ie=1;ie<nDatos;ie++){
    			x=coX(energy[ie]);y=coY(dat[ie][0]);
    			path1.lineTo(x,y);
    		}
    		canvas.drawPath(path1, paint2);
    		//plot experimental and our
    		int y1,y2;
    		for(int i=0;i<nDatosExp;i++){
        		x=coX(energyExp[i]);
        		y=coY(expdat[i]);
        		y1=coY(expdat[i]-expdatError[i]);
        		y2=coY(expdat[i]+expdatError[i]);
        		canvas.drawCircle(x, y,5,paint);
        		canvas.drawLine(x,y1,x,y2, paint);
        		y=coY(deltaDeg[i]);
        		canvas.drawCircle(x, y,5,paint2);
        	}
    		//axis;
    		for(int i=0;i<7;i++){
    			canvas.drawLine(coX(i*50),coY(d0),coX(i*50),coY(d0+5), paint1);
    			canvas.drawText(""+i*50, coX(i*50),coY(d0)+20, paint);
    			}
    		for(int i=0;i<18;i++){
    			canvas.drawLine(coX(e0),coY(i*10),coX(e0+5),coY(i*10), paint1);
    			canvas.drawText(""+i*10,0,coY(i*10),paint);
    			}
    		canvas.drawLine(coX(e0),coY(0),coX(e1),coY(0), paint1);
    		
    		//escribir en pantalla el valor de las variables finales
    			texto="R"+spin+"0"+" ="+xvar[2];
    			canvas.drawText(texto,20,y0+40,paint);
    			texto="La"+spin+"0"+" ="+xvar[0];
    			canvas.drawText(texto,20,y0+60,paint);
    			texto="R"+spin+"1"+" ="+xvar[3];
    			canvas.drawText(texto,20,y0+80,paint);
    			texto="La"+spin+"1"+" ="+xvar[1];
    			canvas.drawText(texto,20,y0+100,paint);
    			canvas.drawText("Emax="+Emax,20,y0+120,paint);
    			//escribir en pantalla los datos experimentales
    			int ii=2;
    			texto="ndatosExp="+nDatosExp;
    			canvas.drawText(texto,width/2+10,y0+40,paint);
    			for(int i=0;i<nDatosExp;i++){   				
    				ii++;
    					texto="/"+energyExp[i]+"/"+expdat[i]+"/"+expdatError[i];
    					canvas.drawText(texto,width/2+10,y0+ii*20,paint);
    			}//for 1 i  			
    	}  
    	int coX(double e){
    		// Energy 0..350 maps across x0..x1.
    		return (int)(x0+(x1-x0)*(e-e0)/(e1-e0));
    	}
    	int coY(double d){
    		// Delta -20 maps to y0 (mid-screen) and 180 maps to topMargin, because screen y grows
    		// downward.
    		return (int)(y0+(y1-y0)*(d-d0)/(d1-d0));
    	}
    	@Override
    	public void run() {
    		double paso=0.5;int dt=200;
    		while(continuar){
    			texto2="Step="+paso;
    			minimiza(paso);
    			paso/=2;    		
    			postInvalidate();
    			try {hilo.sleep(dt);} catch (InterruptedException e) {}	
    			// Step halves each round. With resolucion=0.01 the steps used are 0.5 down to
    			// 0.03125. With resolucion=0, only onDestroy ends the loop.
    			if(paso/2<resolucion)continuar=false;
    		}//while
    		texto3="MINIMUM FOUND!";
    		postInvalidate();
    	}
    }//clase Plot

}//PhaseShift
