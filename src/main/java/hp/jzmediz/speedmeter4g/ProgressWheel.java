/*
 * Draws a circular gauge made of several parts. A rim arc covers 280 degrees starting at 130
 * degrees, and progress from 0 to 100 adds 2.8 degrees per unit as layered strokes that narrow
 * from the bar width to zero. A short leading segment with a blurred highlight marks the end of
 * the bar, and centered text lines sit above a unit line near the bottom. The constructor reads
 * XML attributes; onAttachedToWindow and onSizeChanged then compute the drawing rectangle and
 * configure the paints, and onDraw uses both. Text setters redraw at once, while the color and
 * rim-width setters do not redraw and reach the paints only when setupPaints next runs.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    /**
     * Default sizes in pixels, replaced by XML attributes when present.
     */
    private int barWidth = 25;
    private int bgWidth = 5;
    private int textSize = 20;
    private int textUnitSize = 20;
    // Set once a caller chooses a size; until then the sizes follow the view's height.
    private boolean textSizeSet;
    private boolean textUnitSizeSet;
    /**
     * Copies of the view's padding, overwritten from View in setupBounds.
     */
    private int paddingTop = 10;
    private int paddingBottom = 10;
    private int paddingLeft = 10;
    private int paddingRight = 10;
    private int barColor = 0xFF0D8007;
    private int bgColor = 0x00FFFFFF;
    private int highlightColor = 0xFFFFFFFF;
    private int textColor =  0xFF000000;
    private int textUnitColor = 0xFF000000;

    //paints
    private Paint barPaint = new Paint();
	private Paint highlightPaint = new Paint();
	private Paint progressPaint = new Paint();
	private Paint bgPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint textUnitPaint = new Paint();

    //rectangles
	private RectF progressRect = new RectF();

    //Progress
	int progress = 0;

    //Text
    private String text = "";
    private String textUnit = "";
	/**
	 * Text split on newlines. onDraw draws one centered line per element, and an empty array draws
	 * nothing.
	 */
	private String[] textLines = {};
    private String[] textUnitLines = {};

    /**
     * Reads the eu_vspeed_android_ProgressWheel styleable attributes and recycles the TypedArray
     * once they are read.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Load attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.eu_vspeed_android_ProgressWheel);
        readAttributes(attributes);
        attributes.recycle();
    }

    /**
     * An attribute missing from XML keeps the field's default. Text attributes go through the
     * setters, so they are truncated and split like text set at runtime.
     */
    private void readAttributes(TypedArray attributes){
        //Bar width
    	barWidth = (int) attributes.getDimension(R.styleable.eu_vspeed_android_ProgressWheel_barWidth, barWidth);

        //Rim width
        bgWidth = (int) attributes.getDimension(R.styleable.eu_vspeed_android_ProgressWheel_rimWidth, bgWidth);

        //Bar color
    	barColor = attributes.getColor(R.styleable.eu_vspeed_android_ProgressWheel_barColor, barColor);

    	//Text color 
        textColor = attributes.getColor(R.styleable.eu_vspeed_android_ProgressWheel_textColor, textColor);

        //Text
        if(attributes.hasValue(R.styleable.eu_vspeed_android_ProgressWheel_text))
        {
        	setText(attributes.getString(R.styleable.eu_vspeed_android_ProgressWheel_text));
        }

    	//Unit text color 
        textUnitColor = attributes.getColor(R.styleable.eu_vspeed_android_ProgressWheel_unitTextColor, textUnitColor);

        //Unit text
        if(attributes.hasValue(R.styleable.eu_vspeed_android_ProgressWheel_unitText))
        {
        	setTextUnit(attributes.getString(R.styleable.eu_vspeed_android_ProgressWheel_unitText));
        }

        //Rim color
        bgColor = attributes.getColor(R.styleable.eu_vspeed_android_ProgressWheel_rimColor, bgColor);

        //Bar highlight color
        highlightColor = attributes.getColor(R.styleable.eu_vspeed_android_ProgressWheel_highlightColor, highlightColor);

    }

    /**
     * Copies the fields into the paints. The progress paint has a round cap, the leading-segment
     * paint a flat one, and the highlight is blurred with radius 3. The default text sizes need a
     * laid-out height.
     */
    private void setupPaints(){
    	progressPaint.setColor(barColor);
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Style.STROKE);
    	progressPaint.setStrokeWidth(barWidth);
    	progressPaint.setStrokeCap(Cap.ROUND);
    	
    	barPaint.setColor(barColor);
    	barPaint.setAntiAlias(true);
    	barPaint.setStyle(Style.STROKE);
    	barPaint.setStrokeWidth(barWidth);
    	barPaint.setStrokeCap(Cap.BUTT);

    	highlightPaint.setColor(highlightColor);
    	highlightPaint.setAntiAlias(true);
    	highlightPaint.setStyle(Style.STROKE);
    	highlightPaint.setStrokeWidth(barWidth);
    	highlightPaint.setStrokeCap(Cap.BUTT);
    	highlightPaint.setDither(true);
    	highlightPaint.setMaskFilter(new BlurMaskFilter(3, Blur.NORMAL)); 

    	bgPaint.setColor(bgColor);
    	bgPaint.setAntiAlias(true);
    	bgPaint.setStyle(Style.STROKE);
    	bgPaint.setStrokeWidth(bgWidth);
    	bgPaint.setStrokeCap(Cap.ROUND);
    	
    	textPaint.setColor(textColor);
        textPaint.setStyle(Style.FILL);
        textPaint.setAntiAlias(true);
        // Text sizes come from the laid-out height, unless a caller has set them.
        if (!textSizeSet)
            textSize = getHeight() / 5;
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        
        textUnitPaint.setColor(textUnitColor);
        textUnitPaint.setStyle(Style.FILL);
        textUnitPaint.setAntiAlias(true);
        if (!textUnitSizeSet)
            textUnitSize = getHeight() / 10;
        textUnitPaint.setTextSize(textUnitSize);
        textUnitPaint.setFakeBoldText(true);
    }

    /**
     * Insets the arc rectangle by half the bar width on every side, since a stroke is centered on
     * its path. Example: width 200, padding 10 and bar 25 give left 22 and right 178. Padding is
     * read through super because this class overrides the padding getters to return its cached
     * copies.
     */
    private void setupBounds(){
    	paddingTop = super.getPaddingTop();
    	paddingBottom = super.getPaddingBottom();
    	paddingLeft = super.getPaddingLeft();
    	paddingRight = super.getPaddingRight();
    	progressRect = new RectF(paddingLeft + barWidth/2, paddingTop + barWidth/2, 
    			getWidth() - paddingRight - barWidth/2,
    			getHeight() - paddingBottom - barWidth/2);
    }

    /**
     * Shortens a string longer than length to length-1 characters plus "*". Example: "1234567"
     * with length 6 gives "12345*"; shorter strings and null come back unchanged.
     */
    String truncate(String value, int length) {
        if ( (value != null) && (value.length() > length)
        		&& (value.length() >= "*".length()))
            value = value.substring(0, length - "*".length()) + "*";
        return value;
    }

    /**
     * Leaves no lines to draw, so the text disappears on the next draw.
     */
    public void clearText() {
		this.text = " ";
		this.textLines = new String[] {};
    	invalidate();
    }

    public void clearTextUnit() {
		this.textUnit = " ";
		this.textUnitLines = new String[] {};
    	invalidate();
    }

    public int getBarColor() {
		return this.barColor;
	}

    public int getBarWidth() {
		return this.barWidth;
	}

    public int getBgColor() {
		return this.bgColor;
	}

    public int getBgWidth() {
		return this.bgWidth;
	}

    public int getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * Returns the cached copy from setupBounds or a setter, not View's own padding.
     */
    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public int getPaddingRight() {
        return this.paddingRight;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public int getTextUnitColor() {
        return this.textUnitColor;
    }

    public int getTextUnitSize() {
        return this.textUnitSize;
    }

    /**
     * Builds bounds and paints from the current size and padding, then requests a draw.
     */
    @Override
	public void onAttachedToWindow(){
    	super.onAttachedToWindow();
    	setupBounds();
    	setupPaints();
    	invalidate();
    }

    /**
     * Rebuilds bounds and paints whenever the size changes, which also rescales any text size a
     * caller has not set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupBounds();
        setupPaints();
    }
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		// The rim always covers the full track, from 130 to 410 degrees.
		canvas.drawArc(progressRect, 130, 280, false, bgPaint);

    	// Per-pass stroke colors for the progress and leading segments. Pass i uses entry i, so
    	// the table needs 21 entries.
    	int[] colors =  new int[]  {    
    			-7556981, -8869258, -9394322, -10641575, -11560628, -12282560, -13005003,
    			-13661141, -14448865, -14580197, -15171053, -15564532, -15630069, -15827193,
    			-16024059, -15958523, -15958267, -16023803, -15958266, -15958266, -15958266
    	};

    	
    	// Draws 21 passes. Pass i uses width barWidth*(1-i/20), from the full bar width down to 0,
    	// and insets its rectangle by half that width so every pass shares the outer edge. The
    	// sweep is progress*2.8 degrees; example: progress 50 sweeps 140 degrees, ending at 270.
    	if (progress > 0)
    	{
    		for (int i = 0; i <= 20; i++)
    		{
	    		float strokeWidth = ( (float)barWidth*(1-i/20f) );
	    		
	    		RectF strokeRect = new RectF(paddingLeft + (strokeWidth/2), 
						paddingTop + (strokeWidth/2), 
						getWidth() 
					    - paddingRight - (strokeWidth/2), 
					    getHeight()
					    - paddingBottom - (strokeWidth/2) );
	    		
		    	progressPaint.setColor(colors[i]);
		    	progressPaint.setStrokeWidth(strokeWidth);
		    	canvas.drawArc(strokeRect, 130, 
		    			(float) (progress * 2.8), false, progressPaint);
    		}
	    }

	    // Skipped at 0 and at 100. The segment covers 5.6 degrees, two units of progress, past the
	    // bar's end; example: progress 50 draws it from 270 to 275.6.
	    if (progress > 0 && progress < 100)
	    {
            for (int i = 0; i <= 20; i++)
	        {
        		float strokeWidth = ( (float)barWidth*(1-i/20f) );
        		
        		RectF strokeRect = new RectF(paddingLeft + (strokeWidth/2), 
						paddingTop + (strokeWidth/2), 
						getWidth() 
					    - paddingRight - (strokeWidth/2), 
					    getHeight()
					    - paddingBottom - (strokeWidth/2) );
        		
		    	barPaint.setColor(colors[i]);
		    	barPaint.setStrokeWidth(strokeWidth);
		        canvas.drawArc(strokeRect, (float) (130 + progress * 2.8), 5.6f, 
		        		false, barPaint);
	        }
	        
	        // A 2.8-degree blurred highlight right after the leading segment, drawn on the
	        // full-width rectangle. Progress 50 places it from 275.6 to 278.4.
	        canvas.drawArc(progressRect, (float) (130 + progress * 2.8 + 5.6), (float) 2.8, 
	        	false, highlightPaint);
	    }

        // Lines are centered horizontally, stacked textSize apart around the middle and shifted
        // down by half the bar width. Example: height 200, text size 40, bar 25 and two lines give
        // baselines at 92 and 132.
        int i = 0;
        for (String line: this.textLines) {
            canvas.drawText(line,
                    getWidth() / 2 - textPaint.measureText(line) / 2, 
                    getHeight() / 2 + (textSize * i) - (((textLines.length - 1) * (textSize / 2)))
                    	+ barWidth / 2,
                    textPaint);
            i++;
        }
        
        // Every unit line uses the same baseline above the bottom edge of the bar. Height 200,
        // padding 10, bar 25 and unit size 20 put it at 168.
        i = 0;
        for (String line: this.textUnitLines) {
            canvas.drawText(line,
                    getWidth() / 2 - textUnitPaint.measureText(line) / 2, 
                    getHeight() - paddingBottom - barWidth / 2 - (textUnitSize / 2),
                    textUnitPaint);
            i++;
        }
        
    }
    
    /**
     * Neither redraws nor touches the paints; the color is applied when setupPaints next runs.
     */
    public void setBarColor(int barColor) {
		this.barColor = barColor;
	}
    
    public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}
    
    public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
    
    public void setBgWidth(int bgWidth) {
		this.bgWidth = bgWidth;
	}

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * Values above 100 are ignored and the last value is kept, while zero or less draws no bar.
     * The view redraws in either case.
     */
    public void setProgress(int i) {
    	if(i <= 100)
    	{
    		this.progress = i;
    	}
        invalidate();
    }

    /**
     * Truncates to 6 characters before splitting, and the limit counts the whole string, newlines
     * included.
     */
    public void setText(String text) {
    	this.text = this.truncate(text, 6);
    	this.textLines = this.text.split("\n");
    	invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    
    /**
     * Marks the size as chosen by a caller, so later layout changes no longer derive it from the
     * height.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        textSizeSet = true;
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextUnit(String textUnit) {
    	this.textUnit = this.truncate(textUnit, 6);
    	this.textUnitLines = this.textUnit.split("\n");
    	invalidate();
    }

    public void setTextUnitColor(int textUnitColor) {
        this.textUnitColor = textUnitColor;
    }

    public void setTextUnitSize(int textUnitSize) {
        this.textUnitSize = textUnitSize;
        textUnitSizeSet = true;
        textUnitPaint.setTextSize(textUnitSize);
        invalidate();
    }
}
