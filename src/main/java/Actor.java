/*
 * Animates and draws a composite sprite made of image regions: each variant lists parts whose
 * source region and image id come from GMIDlet.trackData. Each sequence is a short array with
 * header state at indexes 0 to 8 and timed steps from index 9. Templates sit in the static sprites
 * array, and load or copyFrom clones one, sharing its variants. Each update advances the current
 * and the queued sequence, which set velocity and variant, and then moves the actor. drawAt picks
 * a facing from the forced direction or the velocity, draws the parts loaded by loadImages and
 * records the bounds that intersects tests.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor {
    /**
     * Kodovane jednotky obrazku pro jednotlive varianty
     * [0] - typ <br>
     * [1] - dist vpravo <br>
     * [2] - dist nahoru <br>
     * [3] - dist vlevo <br>
     * [4] - dist dolu+1 
     */
    public byte[][] variants; 
    /**
     * [0] - pozice cteni (0 = vypnuta, -1 = zastavena) <br>
     * [1] - citac snimku <br>
     * [2] - pocet opakovani <br>
     * [3] - max. pocet opakovani (0 = nekonecne) <br>
     * [4] - typ sekvence (0-nastaveni rychlosti, 1-pricteni rychlosti, 4-jen varianty, maska 0x10 = s variantou) <br>
     * [5] - volby (8-zmizeni, 4-stop, 2-enabled-off, 0x10-stop fronty, 0x20-changePending)
     */
    public short[][] sequences; 
    /**
     * Index of currentSequence in sequences, or -1 when there is none or the current one ended
     * with a pending change.
     */
    public int sequenceIndex= -1;
    /**
     * currentSequence is replaced by setSequence; queuedSequence advances alongside it each update
     * until option 0x10 of an ending sequence stops it.
     */
    public short[] currentSequence, queuedSequence;
    public int posX, posY;
    /** posX pred poslednim update() */
    public int prevX;
    /**
     * Added to posX and posY on each playing update; sequence steps either set these or add to
     * them.
     */
    public int velX, velY;
    /**
     * Velocity restored by reset; load reads each one from a signed byte.
     */
    public int initVelX=0, initVelY=0;
    public int speed= 5;
    /** -1 neni omezen, po lifeFrames se sam da na enabled=false */
    public int lifeFrames= -1,
           ageFrames= 0;
    /** false = nevykresluje se */
    public boolean enabled = true;
    /** startovni pozice pro reset() */
    public short startX, startY;
    /**
     * load sets this to the stored byte times 100, so a byte of 2 gives 200.
     */
    public int scale= 100;
    /** true = sekvence se prehravaji a sprite se vykresluje */
    public boolean playing= false;
    /** index ve sprites seznamu (zkopiruje se ze vzoru) */
    public int spriteIndex;
    public Fighter frameSet;
    /** procento vysky sprite pouzite pro kolize */
    public int hitHeightPercent= 100;
    /** meze z posledniho vykresleni pro kolize */
    public int minY, maxY,
    boundsLeft,
    boundsRight;
    public byte bounds;
    public short hitWidth, hitHeight;
    /** polovicni sirka pro kolize */
    public int hitRadius= 14;
    private boolean mirrored= false;

    /**
     * Index into variants; steps of sequences that carry variants overwrite it.
     */
    public int variant;
	/**
	 * Facing: 0 up, 1 right, 2 down, 3 left, as computeDirection derives from negative velY,
	 * positive velX, positive velY and negative velX.
	 */
	public int direction;
    /** -1 = smer podle rychlosti, jinak vynuceny smer */
	public int forcedDirection= -1;
    /** pocet kopii sdilejicich vzor; maska vykreslovanych casti */
    public int useCount=0, flagMask=0xFFFFFFFF;
    public boolean paused;
    public int cacheX, cacheY, cacheW, cacheH;
    /**
     * Sequence to start when the current one ends; queueSequence stores it and advanceSequence
     * consumes it.
     */
    private int pendingSequenceIndex = -1;
    public boolean dirty;
    public byte group;
    /**
     * Templates indexed by spriteIndex; allocate must size this before load or copyFrom, because
     * both index into it.
     */
    public static Actor[] sprites;
    public boolean flipped;
    /** posun snimku obrazku */
    public int frameOffset;
    /**
     * When true, drawAt always uses the base image, and loadImages passes frameOffset to the
     * loader instead of -1.
     */
    public boolean frameOffsetEnabled= false;

    /**
     * Nacte obrazky vsech variant, ktere jeste nejsou nactene.
     */
    public final void loadImages() {
    	// Templates and copies with no registered users load nothing.
    	if (useCount<=0)
    		return;
        for (int vr= 0; vr<variants.length; vr++)
          for (int i= 5; i<variants[vr].length;) {
            // Each variant has a 5-byte header followed by 4-byte parts (dx, dy, then a big-endian
            // 16-bit region index); the two offset bytes are skipped here.
            i+= 2;
            int v= (short) ((variants[vr][i] & 0xFF) << 8) | (variants[vr][i+1] & 0xFF);  i+= 2;
            // Each region record in trackData is 5 bytes long: x, y, width, height and image id,
            // so the id sits at offset 4.
            byte imgId= GMIDlet.trackData[5*v+4];
            // releaseImages resets the flag to 0, so an image released there is read again here.
            if (GMIDlet.imageFlags[imgId] == 0) {
            	// Resource names count from GMIDlet.totalImages, so image id totalImages+3 opens
            	// /s3.
            	int vzor= imgId-GMIDlet.totalImages;
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s"+vzor));
                int frame= -1; 
                if (frameOffsetEnabled) frame= frameOffset;
                try {
                    GMIDlet.loadImageFrames(dis, imgId, frame);
                    dis.close();
                } catch (IOException ioe) {
                }
            }
          }
    }

    /**
     * Drops every image referenced by any part of any variant and clears its flag, whoever else
     * draws it, so drawing afterwards needs another loadImages.
     */
    public final void releaseImages() {
        for (int vr= 0; vr<variants.length; vr++)
          for (int i= 5; i<variants[vr].length;) {
            i+= 2;
            int v= (short) ((variants[vr][i] & 0xFF) << 8) | (variants[vr][i+1] & 0xFF);  i+= 2;
            byte imgId= GMIDlet.trackData[5*v+4];
            GMIDlet.images[imgId]= null;
            GMIDlet.imageFlags[imgId]= 0;
          }
    }

    public Actor() { }
    /**
     * Duplikace
     * @param toCopy sablona
     */
    public Actor(Actor toCopy) { copyFrom(toCopy); }

    /** Nacte instanci sprite, vzor se zkopiruje ze sprites */
    public void load(DataInputStream dis) throws IOException {
        // The template must already be in sprites, because its fields are copied before the
        // per-instance overrides below.
        spriteIndex= dis.readByte();
        copyFrom(sprites[spriteIndex]);
        frameOffset= 0;
        // Reads count tagged properties; each tag byte is followed by a value whose width depends
        // on the tag, for example tag 1 and then a short for startX.
        for (short count= dis.readShort(); --count>=0; )
        switch (dis.readByte()) {
        case 0: lifeFrames = dis.readShort(); break; 
		case 1: startX = dis.readShort(); break;
        case 2: startY = dis.readShort(); break;
        case 3: initVelX = dis.readByte(); break;
        case 4: initVelY = dis.readByte(); break;
        case 5: enabled = dis.readBoolean(); break;
        case 8: speed = dis.readByte(); break;
        case 9: scale = dis.readByte()*100; break;
        case 10: speed = dis.readByte(); break;
        case 11: frameOffset = dis.readByte(); break;
        // The tag 12 value is read and discarded so that the stream stays aligned.
        case 12: dis.readBoolean(); break;
        case 13: bounds = dis.readByte(); break;
        case 14: hitWidth = dis.readShort(); break;
        case 15: hitHeight = dis.readShort(); break;
        default: break;
        }
    }

    /**
     * Fills variants and sequences; each variant holds 5 header bytes plus 4 bytes per part.
     */
    public final void loadSequences(DataInputStream dis) throws IOException {
        short count= dis.readShort();
        this.variants= new byte[count][];
        for (int i= 0; i<count; i++) {
            byte[] var= new byte[ 5+ 4*dis.readShort() ];
            dis.readFully(var);
            variants[i]= var;
        }
        sequences= new short[ dis.readShort() ][];
        for (int i= 0; i<sequences.length; i++) {
            short len= dis.readShort();
            byte type= dis.readByte();
            // Nine header shorts, then per step duration, x, y and variant (4 shorts), or duration
            // and variant for type 4; three type-0 steps give 9+12=21 shorts.
            short[] seq= new short[ 9 + ( (type==4 ? 2: 4) )*len ];
            seq[4]= type;
            seq[3]= dis.readByte();
            seq[5]= dis.readByte();
            // Read position -1 means stopped, so a loaded sequence does nothing until setSequence
            // moves it to 9.
            seq[0]= -1;
            seq[1]= -1;
            for (int j= 9; j<seq.length; j+= 1)
            seq[j]= dis.readShort();
            seq[6]= 0x7FFF;
            sequences[i]= seq;
        }
    }

    /**
     * Also restarts the age that is checked against lifeFrames.
     */
    public final void play() { playing= true; ageFrames=0; }
    public final void stop()  { playing= false; }

    /** Vykresli sprite na zadane pozici, vraci vzdy false */
    public boolean drawAt(int startX, int startY) {
    	// A disabled or stopped actor draws nothing and keeps its previous bounds.
    	if (!playing || !enabled)
    		return false;
    	int absX= startX+posX, absY= startY+posY;
    	direction= computeDirection();
        
        // Type 4 rotates for every facing except up, type 3 mirrors when facing down, and type 2
        // mirrors when facing left; other types are drawn unrotated.
        int rotation= 0;
        byte[] var= variants[variant];
        byte type= var[0];
        switch (direction) {
        case 1: if (type == 4) rotation= Sprite.TRANS_ROT90; break;
		case 2: if (type == 3) rotation= Sprite.TRANS_MIRROR_ROT180;
		    else if (type == 4) rotation= Sprite.TRANS_ROT180; break;
		case 3: if (type == 2) rotation= Sprite.TRANS_MIRROR;
		    else if (type == 4) rotation= Sprite.TRANS_ROT270; break;
        }
        // Sentinels, so that the first drawn part sets both vertical bounds.
        minY = 999999;
        maxY = -999999;
        for (int i= 5, bit= 1; i<var.length; ) {
            // Bit n of flagMask enables part n; a cleared bit skips that part's 4 bytes, so only
            // the first 32 parts can be masked.
            if ((flagMask & bit)==0) { i+= 4; bit <<= 1; continue; }
            bit <<= 1;
            int dx= var[i++], dy= var[i++];
            // v becomes the byte offset of the part's 5-byte region record in trackData.
            int v= 5*((short) ((var[i] & 0xFF) << 8) | (var[i+1] & 0xFF));  i+= 2;
            // Source x and y are read unsigned (0..255), while width and height stay signed bytes.
            int x= toUnsigned(GMIDlet.trackData[v++]),
            y= toUnsigned(GMIDlet.trackData[v++]),
            w= GMIDlet.trackData[v++],
            h= GMIDlet.trackData[v++];
            byte imgId= GMIDlet.trackData[v];
            int subimg= frameOffset;
            // frameOffset is used only when it is below the low 7 bits of the image's flag;
            // otherwise frame 0 is drawn.
            subimg= ((GMIDlet.imageFlags[imgId]&0x7F) > subimg) ? subimg : 0;
            if (frameOffsetEnabled) subimg= 0;
            Image img= GMIDlet.images[imgId+subimg];
            if (type == 2|| type == 4 || type == 8) {
            switch (direction) {
            // Facing down flips the part vertically: dy 5 with height 10 becomes -15.
            case 2: dy= -dy -h; break;
            case 3: dx= -dx -w; break;
            }
            }
            // Bounds use posY-based coordinates without the drawing origin passed in, so
            // intersects compares in the actor's own space.
            int smallY;
            if ((smallY= dy+posY) < minY) minY= smallY;
            if (smallY+h > maxY) maxY= smallY+h;
            GMIDlet.graphics.drawRegion(img, x,y, w,h,
          		  rotation, dx+absX, dy+absY, Graphics.TOP | Graphics.LEFT);
        }
        // Keeps only the lower hitHeightPercent of the drawn height: minY -40, maxY 0 and 50
        // percent give minY -20.
        minY= maxY - (maxY-minY)* hitHeightPercent/100;
        // The horizontal hit box is hitRadius on each side of posX, independent of the drawn
        // parts.
        boundsLeft= posX-hitRadius;
        boundsRight= posX+hitRadius;
        mirrored= false;
        return false;
    }
    
    /**
     * The comparisons are strict, so boxes that only share an edge do not intersect; the values
     * come from the last drawAt.
     */
    public final boolean intersects(int sLeft, int sTop, int sRight, int sBottom) {
	    return   (boundsRight)>sLeft && maxY>sTop
	          && (boundsLeft)<sRight && minY<sBottom;
	}

    /** Smer podle vynuceneho smeru, jinak podle rychlosti a typu varianty */
    public final int computeDirection() {
        // A forced direction wins and is stored in direction as well.
        if (forcedDirection>= 0) {
            return direction= forcedDirection;
        } else {
        int res= direction;
        byte type= variants[variant][0];
        switch (type) {
        // Variant types other than 2, 3 and 4 keep the current direction.
        default: return direction; 
        case 2:
            // Type 2 faces only left or right: with velX 0 it keeps 1 or 3 and turns a vertical
            // facing into 3.
            res= (velX==0)? ((res==1 || res==3) ? res : 3) : ( (velX<0) ? 3 : 1 );
            break;
        case 3:
            // Type 3 faces only up or down; with velY 0 a horizontal facing becomes 0.
            res= (velY==0)? ((res==2 || res==0) ? res : 0) : ( (velY<0) ? 0 : 2 );
            break;
        // Type 4 follows the faster axis; equal speeds such as velX 2 and velY -2 take the
        // vertical branch and give 0.
        case 4: if ( Math.abs(velY) < Math.abs(velX) ) {
            res= (velX==0)? res : ( (velX<0) ? 3 : 1 );
        } else {
            res= (velY==0)? res : ( (velY<0) ? 0 : 2 );
        }        
            break;
	    }
	    // Without a forced direction the result is returned but not stored, so callers assign it.
	    return res;
        }
    }

    /** Jeden krok: posune sekvence a pozici */
    public final void update() {
        // Recorded even when not playing, so prevX equals posX for a stopped actor.
        prevX= posX;
        if (!playing) return;

        // Sequences advance before the move, so a velocity set by a step applies in this same
        // update.
        advanceSequence(currentSequence);
        advanceSequence(queuedSequence);
        posX += velX;
        posY += velY;
        ageFrames++;
        // With lifeFrames 10 the actor is disabled and stopped during its 11th update; 0 or -1
        // sets no limit.
        if (lifeFrames > 0 && ageFrames > lifeFrames) {
            enabled= false;
            stop();
        }        
    }

    /** -1 = bez sekvence; queue nastavi druhou (soubeznou) sekvenci */
    public final void setSequence(int i, boolean queue) {
        // An index past the end is ignored.
        if (i >= sequences.length) return;
        // The replaced current sequence is marked off (read position 0).
        if (currentSequence != null && !queue)
            currentSequence[0]= 0;
        short[] seq= (i == -1) ? null : sequences[i];
        // Restart: position 9 is the first step, zero repeats are done, and counter 0 makes the
        // next advanceSequence read the first step at once.
        if (i != -1) { seq[0]= 9; seq[2]= 0; seq[1]= 0; }
        if (queue) queuedSequence = seq;
        else {
            currentSequence = seq;
            sequenceIndex = i;
        }
    }

    /** Nastavi variantu podle hlavicky sekvence i pro dany smer */
    public final void selectVariant(int i, int dir) {
        // Only sequences that carry variants change anything; the variant comes from step number
        // dir, so the first four steps serve directions 0 to 3. With 4-short steps and dir 2 it
        // reads seq[9+3+8] = seq[20].
        short[] seq= sequences[i];
        if ( (seq[4]&0x10) > 0 || seq[4] == 4 ) {
            i= (seq[4] != 4) ? 3+dir*4 : 1+2*dir;
            variant= seq[9+i];
        }
    }

    /**
     * Posune sekvenci o jeden snimek
     * @param seq muze byt null
     */
    public final void advanceSequence(short[] seq) {
        // Position 0 means off and -1 means stopped; both are skipped.
        if (seq == null || seq[0] <= 0)
            return;
        // The counter runs down once per call and at -1 the step is over. A step of duration d
        // lasts d calls, and a step of duration 0 applies within the same call while the loop
        // reads on.
        while (--seq[1] == -1) {
            // Read position at the end of the array: the body has played once.
            if (seq[0] == seq.length) {
                // Repeats while the count stays below seq[3], or forever when seq[3] is 0 or less;
                // with seq[3] 3 the body plays three times.
                if (++seq[2]<seq[3] || seq[3] <= 0) { 
                seq[0]= 9;
                // For types 2 and 3 the counter stays at -1, so this call does not read the first
                // step again.
                if (seq[4] == 2 || seq[4] == 3) {} else seq[1]= 0;
                continue;
                }
                // Finished: the sequence is switched off and the option bits in seq[5] act in the
                // order below.
                seq[0]= 0;
                if ((seq[5]&2) > 0) enabled= false;
                if ((seq[5]&4) > 0) stop();
                // Option 0x10 stops the queued sequence (read position -1).
                if ((seq[5]&0x10) > 0) Actor.stopSequence(queuedSequence);
                if ((seq[5]&8) > 0) MainCanvas.gameState.remove(this);
                // A change queued by queueSequence: motion halts, posY returns to startY, and the
                // pending index (possibly -1, meaning none) becomes current.
                if ((seq[5]&0x20) > 0) {
                    velX= velY= 0;
                    posY= startY;
                    sequenceIndex= -1;
                    if (pendingSequenceIndex != -1) seq[5] &= ~0x20; // priznak z queueSequence plati jednou
                    setSequence(pendingSequenceIndex, false);
                    pendingSequenceIndex= -1;
                }
                return;
            }
            else {
                // Loads the step duration into the counter and moves the read position past each
                // field it reads.
                seq[1]= seq[seq[0]++];
                int x=0; short y=0;
                if (seq[4] != 4) { x= seq[seq[0]++]; y= seq[seq[0]++]; }
                // Every step of a 4-short sequence has a variant field; it is applied only when
                // the sequence carries variants and skipped otherwise.
                if ( (seq[4]&0x10) > 0 || seq[4] == 4) variant= seq[seq[0]++];
                else seq[0]++;
                // Type-2 variants facing left mirror the step's x, so steps are written for facing
                // right: x 3 becomes -3.
                if (variants[variant][0] == 2 && computeDirection() == 3) x= -x;
                // The low nibble picks the velocity rule: 0 sets, 1 adds, and other values such as
                // 4 leave velocity unchanged.
                switch (seq[4] & 0xF) {
                case 1: velX += x; velY += y; break;
                case 0: velX = x; velY = y; break;
                default: break;
                }
            }
        }
    }

    /** Zmeni sekvenci az po dobehnuti aktualni */
    public final void queueSequence(int i) {
        // With a running sequence the change waits, through option 0x20, until that sequence's
        // last repeat ends; a sequence with unlimited repeats never gets there.
        if (currentSequence != null) {
            currentSequence[5] |= 0x20;
            pendingSequenceIndex = i;
            return;
	    }
		setSequence(i, false);
    }

    /**
     * -1 marks the sequence stopped; only setSequence restarts it.
     */
    public static final void stopSequence(short[] seq) { if (seq != null) seq[0]=-1; }

    /**
     * Returns to the start position and initial velocity, turns every sequence off and clears both
     * current ones; direction is then recomputed, so variants must be loaded.
     */
    public void reset() {
        posX= startX;
        posY= startY;
        velX= initVelX;
        velY= initVelY;
        if (sequences != null){
        for (int i= 0; i<sequences.length; i++) {
            short[] seq= sequences[i];
            seq[0]= 0;
            seq[1]= 0;
        }
        sequenceIndex= -1;
        currentSequence = queuedSequence = null;
        }
        forcedDirection= -1;
        direction= computeDirection();
    }

    public final int rightDistance() {
    	// An out-of-range variant prints a warning and counts as zero extent.
    	if (variant >= variants.length) { System.out.println("ASSERT: spatne zvolena varianta "+variant); return 0; }
    	int s= (forcedDirection==-1 ? direction : forcedDirection );
		// Facing left swaps the extents, so the right distance becomes the negated left one.
		return (s==3) ? -variants[variant][3] : variants[variant][1];
    }
    public final int upDistance() {
    	if (variant >= variants.length) { System.out.println("ASSERT: spatne zvolena varianta "+variant); return 0; }
		return variants[variant][2];
    }
    public final int leftDistance() {
    	if (variant >= variants.length) { System.out.println("ASSERT: spatne zvolena varianta "+variant); return 0; }
    	int s= (forcedDirection==-1 ? direction : forcedDirection );
		int n= (s==3) ? -variants[variant][1] : variants[variant][3];
		return n;
    }
    public final int downDistance() {
    	if (variant >= variants.length) { System.out.println("ASSERT: spatne zvolena varianta "+variant); return 0; }
		// Byte 4 stores the downward distance plus one.
		return variants[variant][4] -1;
    }

    /**
     * Alokuje seznam vzoru sprites
     * @param count pocet vzoru
     */
    public static final void allocate(int count) {
        sprites= new Actor[count];
    }

    /**
     * Maps -1 to 255, so region coordinates up to 255 fit in one byte.
     */
    public static final int toUnsigned(byte b) { return (b<0) ? b+256 : b; }

    /**
     * Duplikace
     * @param from zdroj
     */
    public final void copyFrom(Actor from) {
    	// The source's spriteIndex must point into sprites, whose entry holds the shared use
    	// counter; variant, flagMask, hitRadius and playing are not copied.
    	spriteIndex = from.spriteIndex;
        if (spriteIndex < 0 || spriteIndex >= sprites.length)
            throw new IllegalArgumentException("ERROR: sprite index "+spriteIndex+" nenalezen");
        frameOffset= from.frameOffset;
        // Variants are shared by reference with the source.
        variants= from.variants; 
        enabled= from.enabled;
        posX= from.posX;
        posY= from.posY;
        velX= from.velX;
        velY= from.velY;
        startX= from.startX;
        startY= from.startY;
        initVelX= from.initVelX;
        initVelY= from.initVelY;
        speed= from.speed;
        scale= from.scale;
        lifeFrames= from.lifeFrames;
        // Each copy bumps the template's counter; at count 1 the source's sequence arrays are
        // shared, and each later copy gets its own so that playback state differs.
        useCount = ++sprites[spriteIndex].useCount;
        if (useCount > 1) { // dalsi kopie dostane vlastni sekvence
	        sequences= new short[from.sequences.length][];
	        for (int i= 0; i<sequences.length; i++) {
	            sequences[i]= new short[from.sequences[i].length];
	            System.arraycopy(from.sequences[i], 0, sequences[i], 0, sequences[i].length);
	        }
        } else {
        	sequences= from.sequences; 
        }
    }
}
