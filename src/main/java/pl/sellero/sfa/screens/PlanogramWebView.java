/*
 * WebView that draws planogram areas over its page and shows an area's description on a long
 * press. setShapesData supplies the fields; setScale then scales their coordinates for drawing and
 * passes the same scale to each field. Because setScale loops over the list, setShapesData must be
 * called first. onTouchEvent picks the touched field and stores a Text, and onDraw outlines every
 * unmarked field and paints that Text on top.
 */
package pl.sellero.sfa.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.ArrayList;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PlanogramField;

public class PlanogramWebView extends WebView {
	
	private static final long DOWN_TIME = 500L;
	private ArrayList<PlanogramField> fields;
	Paint whitePaint;
	Paint redPaint;
	Paint blackPaint;
	Paint fillPaint;
	Paint greenDashedPaint;
	private float scale;
	private ArrayList<Object> shapes;
	private float density;
	private Text text;
	
	
	public PlanogramWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializePaint();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int x = (int) event.getX();
		// Adding the vertical scroll offset maps the touch point from the visible area onto the
		// scrolled page.
		int y = (int) event.getY() + getScrollY();
		PlanogramField marked = null;
		
		// a long press shows the description of the touched field
		if(event.getEventTime() - event.getDownTime() >= PlanogramWebView.DOWN_TIME){
			for(PlanogramField field: fields){
				if(field.contains(x, y) && field.alt != null && field.alt.length() > 0){
					marked = field;
					break;
				}
			}
		}
		
		// Any other touch clears the label, and invalidate makes onDraw repaint or remove it.
		if(marked != null)
			text = new Text(marked.alt, x, y);
		else
			text = null;
		invalidate();
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(fields == null)
			return;
		for(PlanogramField field: fields){
			if(field.marked)
				continue;
			int[] coords = new int[field.getCoords().size()];
			for(int i = 0; i < coords.length; i++)
				coords[i] = (int) (field.getCoords().get(i) * scale);
			// Each shape is stroked in solid red, then in green dashes of 10 on and 10 off, which
			// gives an alternating red and green border. Last, it is filled with the tiled hatch
			// bitmap.
			if(field.getShape().equals("poly")){
				Path poly = new Path();
				boolean first = true;
				// Coordinates come as x,y pairs: the first pair starts the path, the rest add
				// edges, and the line back to the first pair closes the polygon.
				for(int i = 0; i < field.getCoords().size(); i += 2){
					if(first){
						poly.moveTo(coords[i], coords[i + 1]);
						first = false;
					}else{
						poly.lineTo(coords[i], coords[i + 1]);
					}
				}
				poly.lineTo(coords[0], coords[1]);
				canvas.drawPath(poly, redPaint);
				canvas.drawPath(poly, greenDashedPaint);
				canvas.drawPath(poly, fillPaint);
			}else if(field.getShape().equals("rect")){
				// The two corners may come in either order and min/max normalise them, e.g.
				// 100,50,20,80 gives left 20, top 50, right 100, bottom 80.
				int left = Math.min(coords[0], coords[2]);
				int right = Math.max(coords[0], coords[2]);
				int top = Math.min(coords[1], coords[3]);
				int bottom = Math.max(coords[1], coords[3]);
				canvas.drawRect(left,  top,  right,  bottom, redPaint);
				canvas.drawRect(left,  top,  right,  bottom, greenDashedPaint);
				canvas.drawRect(left,  top,  right,  bottom, fillPaint);
			}else if(field.getShape().equals("circle")){
				// Circle coordinates are centre x, centre y and radius.
				canvas.drawCircle(coords[0], coords[1], coords[2], redPaint);
				canvas.drawCircle(coords[0], coords[1], coords[2], greenDashedPaint);
				canvas.drawCircle(coords[0], coords[1], coords[2], fillPaint);
			}
		}
		if(text != null){
			int length = (int) whitePaint.measureText(text.text);
			// Shifts the label left so it ends at the right edge, e.g. a view width of 1080 and a
			// text width of 300 cap x at 780. The shifted x stays stored in text.
			text.x = Math.min(text.x, getWidth() - length);
			// A white bold outline is drawn first and black fill over it, giving black text with a
			// white edge.
			canvas.drawText(text.text, text.x, text.y, whitePaint);
			length = (int) blackPaint.measureText(text.text);
			text.x = Math.min(text.x, getWidth() - length);
			canvas.drawText(text.text, text.x, text.y, blackPaint);
		}
	}
	
	public void clearText(){
		text = null;
	}
	
	public PlanogramWebView setShapesData(ArrayList<PlanogramField> fields){
		this.fields = fields;
		return this;
	}
	
	public PlanogramWebView setDensity(float density){
		this.density = density;
		return this;
	}
	
	public PlanogramWebView setScale(float scale){
		this.scale = scale;
		for(PlanogramField field: fields)
			field.setScale(scale);
		return this;
	}
	
	private void initializePaint(){

		density = getResources().getDisplayMetrics().density;
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setTextSize(20 * density);
		whitePaint.setStrokeWidth(2);
		whitePaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setTypeface(Typeface.DEFAULT_BOLD);
		blackPaint.setTextSize(20 * density);
		
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setStrokeWidth(2 * density);
		redPaint.setTextSize(25 * density);
		
		greenDashedPaint = new Paint();
		greenDashedPaint.setColor(Color.GREEN);
		greenDashedPaint.setStyle(Paint.Style.STROKE);
		greenDashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		greenDashedPaint.setStrokeWidth(2 * density);
		greenDashedPaint.setTextSize(25 * density);
		
		fillPaint = new Paint();
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.lines);
		BitmapShader shader = new BitmapShader(icon,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setShader(shader);
		// Alpha 110 of 255 lets the page show through the hatch.
		fillPaint.setAlpha(110);
		
	}
	
	private static class Text{
		public String text;
		public int x;
		public int y;
		
		public Text(String text, int x, int y){
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}
}
