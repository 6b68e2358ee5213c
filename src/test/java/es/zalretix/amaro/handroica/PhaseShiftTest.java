/*
 * Checks PhaseShift's numeric methods directly: desfasaje, the data read for a given Emax and
 * tolerancia, minimiza's bounds and format's truncation. The helper stores Emax, tolerancia and
 * resolucion, and runs only create. It then joins the background thread, so the activity's own fit
 * is done before the test calls anything on it.
 */
package es.zalretix.amaro.handroica;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules that the fits rest on.
@RunWith(RobolectricTestRunner.class)
public class PhaseShiftTest {

	// PhaseShift on zero start values; resolucion 1 ends its own fit after one step
	PhaseShift phaseShift(int spin,float Emax,float tolerancia) throws InterruptedException {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferencias",Context.MODE_PRIVATE).edit()
			.putFloat("Emax",Emax).putFloat("tolerancia",tolerancia).putFloat("resolucion",1).commit();
		PhaseShift ps=Robolectric.buildActivity(PhaseShift.class,new Intent().putExtra(PhaseShift.spinExtra,spin)).create().get();
		ps.hilo.join(60000);
		return ps;
	}

	@Test
	public void desfasaje_zeroStrengths_oneShellClosedForm_andRanges() throws InterruptedException {
		PhaseShift s0=phaseShift(0,350,0.5f),s1=phaseShift(1,350,0.5f);
		// With both strengths zero, the shift is zero at any energy and any radii.
		assertEquals(0,s0.desfasaje(100,new double[]{0,0,1.5,3}),1e-9);
		assertEquals(0,s1.desfasaje(100,new double[]{0,0,1.5,3}),1e-9);
		// one shell: cot(kR+delta)=cot(kR)+lambda/k, k=0.347/fm at Elab 10 MeV
		double k=Math.sqrt(2*469.5*5/(197.32*197.32)),p[]={-0.5,0,1,2};
		double delta=Math.toRadians(s0.desfasaje(10,p));
		// p sets lambda0 to -0.5, lambda1 to 0 and R0 to 1, so kR is just k. Comparing cotangents
		// sidesteps the folding of the angle.
		assertEquals(1/Math.tan(k)-0.5/k,1/Math.tan(k+delta),1e-9);
		// a strong attraction: 1S0 folds into (-90,90], 3S1 the same angle into [0,180)
		p[0]=-3;
		double d0=s0.desfasaje(10,p);
		assertTrue(d0<0&&d0>-90);
		// The same negative 1S0 angle appears 180 degrees higher for 3S1.
		assertEquals(d0+180,s1.desfasaje(10,p),1e-9);
	}

	@Test
	public void leerDatos_midpointHalfSpreadToleranciaAndEmax() throws InterruptedException {
		PhaseShift ps=phaseShift(0,20,3.5f);
		// nDatos counts every table row. nDatosExp counts only those up to Emax 20.
		assertEquals(15,ps.nDatos);
		assertEquals(5,ps.nDatosExp);	//1, 3, 5, 10 and 20 MeV
		// The 10 MeV half-spread is 4.045, which is above 3.5, so it is kept as the error.
		assertEquals((53.31+61.40)/2,ps.expdat[3],1e-9);	//10 MeV
		assertEquals((61.40-53.31)/2,ps.expdatError[3],1e-9);
		assertEquals((46.50+52.58)/2,ps.expdat[4],1e-9);	//20 MeV: half-spread 3.04 < tolerancia
		assertEquals(3.5,ps.expdatError[4],1e-9);
	}

	@Test
	public void minimiza_keepsRPositiveAndR1AboveR0() throws InterruptedException {
		PhaseShift ps=phaseShift(0,350,0.5f);
		double inicio[]={-0.5,1.5,0,0.5};	//unchecked, the search ends at R0=1, R1=-0.5
		ps.xvar=inicio.clone();
		// Returns the minimum chi-square and leaves the best point in xvar.
		double minimo=ps.minimiza(0.5);
		assertTrue(minimo<ps.chiCuadro(inicio));
		assertTrue(ps.xvar[2]>=0);
		assertTrue(ps.xvar[3]>=ps.xvar[2]);
		assertFalse(phaseShift(0,0,0.5f).hilo.isAlive());	//no point up to Emax: chi-square NaN ends the search
	}

	@Test
	public void format_cutsTheDecimalText() throws InterruptedException {
		PhaseShift ps=phaseShift(0,350,0.5f);
		// The text is cut, not rounded: 0.123456789 gives 0.1234, not 0.1235.
		assertEquals(0.1234f,ps.format(0.123456789,6),0);
		assertEquals(-0.1234f,ps.format(-0.123456789,6),0);
		assertEquals(1.5f,ps.format(1.5,6),0);
		assertEquals(0.0001f,ps.format(0.00012345678,6),0);	//not the 1.2345 of 1.2345678E-4
		assertEquals(-0.0006f,ps.format(-0.0006789,6),0);	//-6.789E-4 cut to -6.789E would not parse
	}
}
