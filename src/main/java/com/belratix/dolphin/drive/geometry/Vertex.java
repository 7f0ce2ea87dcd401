/*
 * A mutable 3D point or vector of floats with arithmetic, distance, Euler and quaternion rotation,
 * grid snapping and conversion from integer server coordinates. Instances come only from the
 * static make factories, because every constructor is private. Most operations come in two forms:
 * one returns a fresh Vertex, and the other writes into a result the caller supplies, so that busy
 * code can reuse objects. A server point maps its first coordinate to x and its second to z, both
 * scaled down by kServerPointToGamePointRatio, and snapToGrid then rounds x and z down to
 * multiples of 1/kGamePointDenominator.
 */
package com.belratix.dolphin.drive.geometry;

public class Vertex{
	
	/**
	 * Grid steps per game unit used by snapToGrid(); 2 snaps x and z to multiples of 0.5.
	 */
	public static final int kGamePointDenominator = 2;
	/**
	 * Server units per game unit; setWithServerPoint divides x and z by it, so 240 becomes 2.0.
	 */
	public static final int kServerPointToGamePointRatio = 120;
	
    /**
     * Shared instance built with make(), so it starts at (0,0,0); its fields are public and any
     * holder can change them.
     */
    public static final Vertex ZERO = Vertex.make();
    
    public float x;
    public float y;
    public float z;
    
    /**
     * Scratch array that every rotateQ call refills, so one Vertex must not run rotateQ from two
     * threads at once.
     */
    private Quaternion[] quatern = new Quaternion[3];
        
    public static Vertex make() {
        return new Vertex();
    }
    
    public static Vertex make( float x, float y, float z )
    {
        Vertex vertex = make();
        vertex.set(x, y, z);
        return vertex;
    }
    
    public static Vertex make( Vertex s )
    {
        Vertex vertex = make();
        vertex.set(s);
        return vertex;
    }
    
    private Vertex() {
        super();
        this.x = this.y = this.z = 0;
    }
    
    private Vertex( Vertex src )
    {
        super();
        if( src != null ) {
            this.x = src.x;
            this.y = src.y;
            this.z = src.z;
        }
    }

    private Vertex( float x, float y, float z )
    {
        super();
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public final void reset()
    {
        this.x = this.y = this.z = 0;
    }
    
    /**
     * Compares all three components exactly as floats; this overloads rather than overrides
     * Object.equals, so hash maps and other collections do not call it.
     */
    public final boolean equals( Vertex other ) 
    {
    	return other == this || (other != null && other.x == this.x && other.y == this.y && other.z == this.z );
    }
    
    /**
     * A null other measures from the origin and gives the squared length; skipping the square root
     * makes this the cheaper choice when only comparing distances.
     */
    public final float squareDistance( Vertex other )
    {
        if( other == null ) {
            return this.x * this.x + this.y * this.y + this.z * this.z;
        }
        return (this.x - other.x) * (this.x - other.x) + (this.y - other.y)
                * (this.y - other.y) + (this.z - other.z) * (this.z - other.z);
    }
    
    /**
     * Copying from itself or from null leaves this unchanged.
     */
    public final void set( Vertex other )
    {
        if( this != other && other != null ) 
        {
            this.x = other.x;
            this.y = other.y;
            this.z = other.z;
        }
    }
    
    public final void set( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public final Vertex setAndReturn( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
    
    /**
     * Follows the same null rule as squareDistance: null measures from the origin.
     */
    public final float distance( Vertex other )
    {
        if( other == null ) {
            return (float) Math.sqrt( this.x * this.x + this.y * this.y + this.z * this.z );
        }
        return (float) Math.sqrt( (this.x - other.x) * (this.x - other.x) + (this.y - other.y)
                * (this.y - other.y) + (this.z - other.z) * (this.z - other.z) );
        
    }
    
    public final float getLength()
    {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z );
    }
    
    /**
     * Normalizes first, so a zero vector stays zero whatever length is asked; (3,0,4) with length
     * 10 becomes (6,0,8).
     */
    public final void setLength( float theLength )
    {
        normalize();
        this.x *= theLength;
        this.y *= theLength;
        this.z *= theLength;
    }
    
    /**
     * A zero length returns early and leaves the vector unchanged instead of filling it with NaN.
     */
    public final void normalize()
    {
    	float theLength = getLength();
        if( theLength == 0 ) return;
        this.x /= theLength;
        this.y /= theLength;
        this.z /= theLength;
    }
    
    public final float dotProduct( Vertex other ) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }
    
    /**
     * Unlike the public overload, this writes into a new Vertex, so no output can alias the
     * inputs.
     */
    private final Vertex crossProduct( Vertex s ) {
        Vertex resVector = make();
        resVector.x = this.y * s.z - this.z * s.y;
        resVector.y = this.z * s.x - this.x * s.z;
        resVector.z = this.x * s.y - this.y * s.x;
        return resVector;
    }
    
    /**
     * resVector must not be this or s, because x is written first and is then read again for y and
     * z.
     */
    public void crossProduct( Vertex s, Vertex resVector ) {
        resVector.x = this.y * s.z - this.z * s.y;
        resVector.y = this.z * s.x - this.x * s.z;
        resVector.z = this.x * s.y - this.y * s.x;
    }
    
    public final void move( float x, float y, float z )
    {
        this.x += x;
        this.y += y;
        this.z += z;
    }
    
    /**
     * Converts degrees to radians (pi/180) and computes both new values before assigning either;
     * rotateX(90) turns (0,1,0) into (0,0,1).
     */
    public final void rotateX(float ax)
    {
        ax *= 0.017453292f;
        float ny = this.y * (float) Math.cos(ax) - this.z * (float) Math.sin(ax);
        float nz = this.y * (float) Math.sin(ax) + this.z * (float) Math.cos(ax);
        this.y = ny;
        this.z = nz;
    }
    
    /**
     * Uses the same degree conversion; rotateY(90) turns (1,0,0) into (0,0,-1).
     */
    public final void rotateY(float ay)
    {
        ay *= 0.017453292f;
        float nx = this.z * (float) Math.sin(ay) + this.x * (float) Math.cos(ay);
        float nz = this.z * (float) Math.cos(ay) - this.x * (float) Math.sin(ay);
        this.x = nx;
        this.z = nz;
    }
    
    /**
     * rotateZ(90) turns (1,0,0) into (0,-1,0), which is a clockwise turn seen from +z.
     */
    public final void rotateZ(float az)
    {
        az *= 0.017453292f;
        float nx = this.y * (float) Math.sin(az) + this.x * (float) Math.cos(az);
        float ny = this.y * (float) Math.cos(az) - this.x * (float) Math.sin(az);
        this.x = nx;
        this.y = ny;
    }
    
    /**
     * Returns radians from acos of the dot product divided by both lengths; a zero-length vector,
     * or rounding that pushes the argument past ±1, yields NaN, which becomes 0.
     */
    final float angle3DBetweenUsAnd( Vertex v ) {
        float acosArg = this.dotProduct(v) / (this.getLength() * v.getLength());
        float angle = (float) Math.acos(acosArg);
        if( Float.isNaN( angle ) ) angle = 0;
        return angle;
    }
    
    /**
     * Uses the same formula without the NaN guard, so a zero-length input returns NaN.
     */
    final float angle2DBetweenUsAnd( Vertex v ) {
        float acosArg = this.dotProduct(v) / (this.getLength() * v.getLength());
        return (float) Math.acos(acosArg);
    }
    
    /**
     * The server's second coordinate becomes z and y is set to 0; (240, 360) gives (2.0, 0, 3.0).
     */
    public static Vertex serverPointToVertex(int x, int y) {
        Vertex newSpot = Vertex.make();
        newSpot.setWithServerPoint(x, 0, y);        
        return newSpot;
    }
    
    public static void serverPointToVertex(int x, int y, Vertex resultSpot) {
        resultSpot.setWithServerPoint(x, 0, y);        
    }
    
    /**
     * Only x and z are scaled by the server ratio; y passes through unchanged.
     */
    public final void setWithServerPoint(float x, float y, float z) {
        this.x = x / kServerPointToGamePointRatio;
        this.y = y;
        this.z = z / kServerPointToGamePointRatio;
    }
    

    public final void snapToGrid() {
    	snapToGrid(kGamePointDenominator,kGamePointDenominator);
    }

    public final void snapToGrid(int xD, int zD) {
        // A divisor of zero or less leaves the vertex unchanged.
        if (xD <= 0 || zD <= 0) return;
        // The int cast rounds down only for values that are not negative, so negatives use floor:
        // with divisor 2, x = 1.7 becomes 1.5 and x = -1.7 becomes -2.0.
        if (this.x >= 0) this.x = (int)(this.x * xD) / (float)xD;
        else this.x = (float)(int)Math.floor(this.x * xD) / xD;
        if (this.z >= 0) this.z = (int)(this.z * zD) / (float)zD;
        else this.z = (float)Math.floor(this.z * zD) / (float)zD;
    }

    public final void rotateQ(float x, float y, float z) {

        // The quaternion p is built from a normalized copy of this vector, so this vector's own
        // components stay untouched until the final assignment.
        Vertex s8vertex = make(this);
    	s8vertex.normalize();
        Quaternion p = new Quaternion();
        p.create(s8vertex.x, s8vertex.y, s8vertex.z, 0);
        
        // Row i pairs the i-th unit axis with the negated angle argument for that axis, in x, y, z
        // order.
        float[][] values = {{1, 0, 0, -x}, {0, 1, 0, -y}, {0, 0, 1, -z}};
        for (int i = 0; i < quatern.length; i++) {
            quatern[i] = new Quaternion(values[i]);
        }

        Quaternion tempQuat = new Quaternion();
        // tempQuat accumulates the product and is also the first operand of the later calls, so
        // the factors apply in the order p, x, y, z.
        tempQuat.multiply(p, quatern[0]);
        tempQuat.multiply(tempQuat, quatern[1]);
        tempQuat.multiply(tempQuat, quatern[2]);
        tempQuat.normalize();
        
        Matrix4x4 trans = tempQuat.createMatrix();
        Vertex newTrans = make();
        // Applies the upper-left 3x3 of the matrix, read with stride 4 (elements 0, 4, 8 for x),
        // to the original components rather than the normalized ones.
        newTrans.x = (this.x * trans.data[0])+(this.y * trans.data[4])+(this.z * trans.data[8]);
        newTrans.y = (this.x * trans.data[1])+(this.y * trans.data[5])+(this.z * trans.data[9]);
        newTrans.z = (this.x * trans.data[2])+(this.y * trans.data[6])+(this.z * trans.data[10]);
        // The results are held in newTrans, so the rows above read the old x and y before either
        // is overwritten.
        this.x = newTrans.x;
        this.y = newTrans.y;
        this.z = newTrans.z;
    
        
    }
    
    public final Vertex subtract( Vertex other )
    {
        // A null other returns an unchanged copy; the returning add and multiply do the same.
        if( other == null ) {
            return make(this.x , this.y, this.z);
        }
        return make(this.x - other.x, this.y - other.y, this.z - other.z);
    }
    
    public final void subtract( Vertex other, Vertex result )
    {
    	// result may be this or other, because each component reads both of its inputs before it
    	// is written.
    	result.x = this.x - other.x;
    	result.y = this.y - other.y;
    	result.z = this.z - other.z;
    }
    
    public final Vertex subtract( float val )
    {
        return make(this.x - val, this.y - val, this.z - val);
    }
    
    public final void subtract( float val, Vertex result )
    {
    	result.x = this.x - val;
    	result.y = this.y - val;
    	result.z = this.z - val;
    }
    
    public final Vertex add( Vertex other )
    {
        if( other == null ) {
            return make(this.x , this.y, this.z );
        }
        return make(this.x + other.x, this.y + other.y, this.z + other.z);
    }
    
    public final void add( Vertex other, Vertex result )
    {
    	// A null other leaves result untouched, while the returning overload still gives a copy.
    	if( other == null ) return;
    	result.x = this.x + other.x;
    	result.y = this.y + other.y;
    	result.z = this.z + other.z;
    }
    
    public final Vertex add( float val )
    {
        return make(this.x + val,this.y + val,this.z + val);
    }

    public void add( float val, Vertex result )
    {
        result.x = this.x + val;
        result.y = this.y + val;
        result.z = this.z + val;
    }
 
    public final Vertex multiply( Vertex other )
    {
        if( other == null ) {
            return make(this.x, this.y, this.z);
        }
        return make(this.x * other.x, this.y * other.y, this.z * other.z);
    }
    
    public final void multiply( Vertex other, Vertex result )
    {
    	if( other == null ) return;
        result.x = this.x * other.x;
    	result.y = this.y * other.y;
    	result.z = this.z * other.z;
    }
    
    public final void multiply( float x, float y, float z, Vertex result )
    {
    	result.x = this.x * x;
    	result.y = this.y * y;
    	result.z = this.z * z;
    }
    
    public final Vertex multiply( float multiplier )
    {
        return make(this.x * multiplier, this.y * multiplier, this.z * multiplier);
    }
    
    public final void multiply( float multiplier, Vertex result )
    {
	    result.x = this.x * multiplier;
	    result.y = this.y * multiplier;
	    result.z = this.z * multiplier;
    }
    
    public final Vertex divide( float multiplier )
    {
        // Dividing by zero returns an unchanged copy instead of infinities.
        if( 0 == multiplier ) {
            return Vertex.make(this.x, this.y, this.z);
        }

        return make(this.x / multiplier, this.y / multiplier, this.z / multiplier);
    }
    
    public final void divide( float multiplier, Vertex result )
    {
		// A zero divisor leaves result untouched.
		if( 0 == multiplier ) return;
	    result.x = this.x / multiplier;
	    result.y = this.y / multiplier;
	    result.z = this.z / multiplier;
    }

    @Override
    public String toString() {
        return "(" + this.x + "," + this.y + "," + this.z + ")";
    }
    
}
