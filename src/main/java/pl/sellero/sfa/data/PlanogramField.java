/*
 * Models one clickable area of a planogram image, in rect, circle or poly form, and tests whether
 * a touch point falls inside it. Raw coordinates from setShape are multiplied by the scale from
 * setScale, and whichever of the two setters runs second builds the scaled Rect or Polygon that
 * contains uses, so both must be called before hit testing. Parcel round-trips carry the shape,
 * coords, grid and text fields but not the scale, so a restored field needs setScale before
 * contains is called.
 */
package pl.sellero.sfa.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlanogramField implements Parcelable {

	public final static String RECTANGLE = "rect";
	public final static String CIRCLE = "circle";
	public final static String POLYGON = "poly";

	public int row, column, number;
	public String valueOn, valueOff, alt;
	public boolean marked;
	private String shape;
	private Polygon polygon;
	private Rect rect;
	private float scale;
	/**
	 * Flat list of raw coordinates: x, y and radius for a circle, two corners for a rectangle, or
	 * x,y pairs for a polygon.
	 */
	private List<Integer> coords;

	public PlanogramField setScale(float scale){
		this.scale = scale;
		if(shape != null) calculateShape();
		return this;
	}

	public boolean contains(int x, int y){
		if (shape.equals(CIRCLE)){
			// The circle test compares the truncated distance to the scaled centre with the scaled
			// radius; with scale 0.5 and coords 100,100,40, point (60,50) is 10 from (50,50),
			// within radius 20.
			int r = distance(x, y, inScale(coords.get(0)), inScale(coords.get(1)));
			return r <= (int)(scale * coords.get(2));
		}
		else if (shape.equals(RECTANGLE)){
			return (rect.contains(x,y));
		}
		else if (shape.equals(POLYGON)){
			return polygon.contains(new Polygon.Point(x,y));
		}
		return false;
	}

	public List<Integer> getCoords(){
		return coords;
	}

	public String getShape(){
		return shape;
	}

	private int inScale(int x){
		return (int)(scale * x);
	}

	private void calculateShape(){
		if (shape.equals(RECTANGLE)){
			// Corners may come in either order, and min/max normalise them so the Rect is never
			// inverted.
			int xleft = inScale(Math.min(coords.get(0), coords.get(2)));
			int xright = inScale(Math.max(coords.get(0), coords.get(2)));
			int ytop = inScale(Math.min(coords.get(1), coords.get(3)));
			int ybottom = inScale(Math.max(coords.get(1), coords.get(3)));
			rect = new Rect(xleft, ytop, xright, ybottom);
		}
		else if (shape.equals(POLYGON)){
			Polygon.Builder pgb = new Polygon.Builder();
			for(int i = 0; i < coords.size(); i+=2){
				int x = inScale(coords.get(i));
				int y = inScale(coords.get(i+1));
				pgb.addVertex(new Polygon.Point(x,y));
			}
			polygon = pgb.close().build();
		}
	}

	public PlanogramField setShape(String shape, List<Integer> coords){
		this.shape = shape;
		this.coords = coords;
		// A scale of 0 means setScale has not run yet, so the shape is built later by setScale
		// instead.
		if(scale != 0) calculateShape();
		return this;
	}

	private int distance(int x1, int y1, int x2, int y2){
		// Return distance between (x1,y1) and (x2,y2)
		return (int)Math.sqrt(Math.pow(x1-x2,2) + Math.pow(y1-y2,2));
	}

	// // // // // // // Parcelable constructor and methods // // // // // //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(shape);
		dest.writeInt(marked ? 1 : 0);
		dest.writeList(coords);
		dest.writeInt(row);
		dest.writeInt(column);
		dest.writeString(valueOn);
		dest.writeString(valueOff);
		dest.writeInt(number);
		dest.writeString(alt);
	}

	public PlanogramField(Parcel in){
		shape = in.readString();
		marked = in.readInt() == 1;
		coords = new ArrayList<Integer>();
		in.readList(coords, Integer.class.getClassLoader());
		row = in.readInt();
		column = in.readInt();
		valueOn = in.readString();
		valueOff = in.readString();
		number = in.readInt();
		alt = in.readString();
	}

	public PlanogramField(){}

	public static final Parcelable.Creator<PlanogramField> CREATOR
			= new Parcelable.Creator<PlanogramField>() {
		public PlanogramField createFromParcel(Parcel in) {
			return new PlanogramField(in);
		}

		public PlanogramField[] newArray(int size) {
			return new PlanogramField[size];
		}
	};
}
