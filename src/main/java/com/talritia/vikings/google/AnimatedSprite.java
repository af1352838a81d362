/*
 * Loads a sprite sheet description from a raw text resource and binds each listed tile to a
 * SpriteGL region of a TextureAtlas. It also parses animations as frames made of positioned parts,
 * and draws single tiles with anchoring and mirroring. Every constructor runs load, which fills
 * the atlas's WholeSprite list in tile order, so a tile index points both into the per-tile arrays
 * here and into that list, and the draw methods rely on that alignment. Part offsets are stored
 * already multiplied by GLRenderer.ssu, while tile geometry is stored unscaled and scaled when
 * drawn. imgz_init separately fills a static name and offset table from the binary IMGZ resource.
 */
package com.talritia.vikings.google;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AnimatedSprite {
   private static final String IMGZ_BIN = "/IMGZ";
    /**
     * Entry count, followed by parallel per-entry offsets and 4-byte names, all filled by
     * imgz_init.
     */
    private static int imgz_count;
    private static int[] imgz_offsets;
    private static String[] imgz_files;
    /**
     * Per-tile source rectangle parsed from the tile lines and passed to SpriteGL, indexed by tile
     * id.
     */
    private short[] x;
    private short[] y;
    private short[] width;
    private short[] height;
    public boolean[] flip;
    /**
     * Per-tile anchor in unscaled units; the draw methods subtract it times GLRenderer.ssu so the
     * anchor lands on the given position.
     */
    public short[] center_x;
    public short[] center_y;
    private short tile_count;
    public boolean[] looped;
    public boolean[] lerp;
    public boolean[] static_frames;
    public boolean[] static_offsets;
    /**
     * Per-animation value computed during load as anim_duration / frame_count + 1.
     */
    public short[] tpf;
    public short[] anim_duration;
    public byte[] part_count;
    public byte[] frame_count;
    /**
     * Indexed [animation][frame][part]; ox and oy hold part offsets already multiplied by
     * GLRenderer.ssu, or zero when static_offsets is set.
     */
    public byte[][][] tile_id;
    public short[][][] ox;
    public short[][][] oy;
    private short anim_count;
    public TextureAtlas img;

    /**
     * Reads one unsigned byte as the count, then for each entry four name bytes and a signed
     * big-endian short offset. Names are decoded as ISO8859_1 when MainCanvas.LG is set, otherwise
     * with the platform default charset. Any failure, including a missing resource, is reported
     * only through MainCanvas.Err when TRACE_EXCP is on, and the arrays keep whatever was filled
     * before it.
     */
    public  static final void imgz_init() {
        try {
            InputStream is = MainMIDlet.midlet.getResourceAsStream(IMGZ_BIN);
            DataInputStream dis = new DataInputStream(is);
            imgz_count = dis.readUnsignedByte();
            imgz_offsets = new int[imgz_count];
            imgz_files = new String[imgz_count];
            byte[] b = new byte[4];
            if (MainCanvas.DEBUG_FRAMEWORK) System.out.print("images: ");
            for (int i = 0; i < imgz_count; i++) {
                dis.readFully(b);
                String s;
                if (MainCanvas.LG) {
                    s = new String(b, "ISO8859_1");
                } else {
                    s = new String(b);
                }
                if (MainCanvas.DEBUG_FRAMEWORK) System.out.print(s + ", ");
                imgz_files[i] = s;
                imgz_offsets[i] = dis.readShort();
            }
            dis.close();
        } catch (Throwable e) {
            if (MainCanvas.TRACE_EXCP) {
              MainCanvas.Err(e);
            }
        }
        if (MainCanvas.DEBUG_FRAMEWORK) System.out.println("\n ---------------------- ");
    }
    
    public AnimatedSprite(String png_id) {
        load(png_id, null, 0);
    }
    public AnimatedSprite(String png_id, TextureAtlas img_ref) {
        load(png_id, img_ref, 0);
    }
    public AnimatedSprite(String png_id, int palette) {
        load(png_id, null, palette);
    }
    
    /**
     * Either loads a fresh atlas for png_id with the given palette or reuses img_ref; in both
     * cases WholeSprite starts as a new empty list, so tile indices restart at zero. Only
     * IOException is caught here, so other runtime exceptions raised while parsing propagate to
     * the constructor.
     */
    private void load(String png_id, TextureAtlas img_ref, int palette) {
        if (MainCanvas.DEBUG_MEMORY_CONSTRAINS) {
            System.gc();
            System.gc();
            int i = (int)Runtime.getRuntime().freeMemory();
        }

        try {
            if(img_ref==null){
	        img = MainCanvas.load_image(png_id, palette);
                img.WholeSprite = new ArrayList<SpriteGL>();
            } else {
                img = img_ref;
                if(img.WholeSprite != null )
                    img.WholeSprite.clear();
                img.WholeSprite = new ArrayList<SpriteGL>();
            }

            String id;
            // Resource names starting with "0" have every "0" replaced by "o" and are lower-cased,
            // e.g. "0A01" becomes "oao1".
            if(png_id.startsWith("0"))
                    id=png_id.replace("0", "o").toLowerCase();
            else
                    id=png_id.toLowerCase();
		
            // Opens the raw resource whose identifier matches the derived id in the app package.
            InputStream inputStream =
                            MainMIDlet.midlet.getResources().openRawResource(MainMIDlet.midlet.getResources().getIdentifier(id, "raw", MainMIDlet.midlet.getPackageName()));
            BufferedReader dis = new BufferedReader(new InputStreamReader(inputStream));


            /* Tiles */
            String line;
            String[] spl;
            String[] d;
            int i = 0;
            
            line = dis.readLine();
            
            short v;
            // A missing or malformed count line becomes zero tiles rather than aborting the load.
            try { 
               v = (short) Integer.parseInt(line);
            } catch(Throwable err) {
                v = 0;
                err.printStackTrace();
            }
            tile_count = v;
            
            x = new short[tile_count];
            y = new short[tile_count];
            width = new short[tile_count];
            height = new short[tile_count];
            center_x = new short[tile_count];
            center_y = new short[tile_count];
            flip = new boolean[tile_count];

            // Each tile line is flip,x,y,w,h,cx,cy, with anything after the first ';' ignored;
            // flip is true only for the value 1.
            for (i = 0; i < tile_count; i++) {
                line = dis.readLine();
                spl = line.split(";");
                d = spl[0].split(",");
                try {
                    flip[i]= (((short) Integer.parseInt(d[0])) == 1);
                    x[i] = (short) Integer.parseInt(d[1]);
                    y[i] = (short) Integer.parseInt(d[2]);
                    width[i] = (short) Integer.parseInt(d[3]);
                    height[i] = (short) Integer.parseInt(d[4]);
                    center_x[i] = (short) Integer.parseInt(d[5]);
                    center_y[i] = (short) Integer.parseInt(d[6]);
        
                    img.WholeSprite.add(new SpriteGL("" + i, x[i], y[i], width[i], height[i],GLRenderer.ssu,img));
                } catch (Throwable err) {
                    // A null placeholder keeps WholeSprite aligned with the tile indices when a
                    // line fails to parse.
                    img.WholeSprite.add(null);
                    err.printStackTrace();
                }
            }


            /* Animations */
            line = dis.readLine();
            
            try { 
               v = (short) Integer.parseInt(line);
            } catch(Throwable err) {
                v = 0;
                err.printStackTrace();
            }
            anim_count = v;
            
            this.looped = new boolean[anim_count];
            this.lerp = new boolean[anim_count];
            this.static_frames = new boolean[anim_count];
            this.static_offsets = new boolean[anim_count];
            this.tpf = new short[anim_count];
            this.anim_duration = new short[anim_count];
            this.part_count = new byte[anim_count];
            this.frame_count = new byte[anim_count];
            this.tile_id = new byte[anim_count][][];
            this.ox = new short[anim_count][][];
            this.oy = new short[anim_count][][];
            
            // Each animation header uses comma fields 0-3 as flags (1 means true), field 6 as
            // duration, 7 as part count and 8 as frame count; fields 4 and 5 are not read. A parse
            // failure leaves the fields after the failing one at false or zero.
            for (i = 0; i < anim_count; i++) {
                line = dis.readLine();
                spl = line.split(";");
                d = spl[0].split(",");
                try {
                    looped[i] = (((short) Integer.parseInt(d[0])) == 1);
                    lerp[i] = (((short) Integer.parseInt(d[1])) == 1);
                    static_offsets[i] = (((short) Integer.parseInt(d[2])) == 1);
                    static_frames[i] = (((short) Integer.parseInt(d[3])) == 1);
                    anim_duration[i] = (short) Integer.parseInt(d[6]);
                    part_count[i] = (byte) Integer.parseInt(d[7]);
                    frame_count[i] = (byte) Integer.parseInt(d[8]);
                  
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            
                // For example, a duration of 300 with 4 frames gives 300 / 4 + 1 = 76. A frame
                // count of zero makes this integer division throw ArithmeticException, which load
                // does not catch.
                tpf[i] = (short) (anim_duration[i] / frame_count[i] + 1);
                tile_id[i] = new byte[frame_count[i]][];
                ox[i] = new short[frame_count[i]][];
                oy[i] = new short[frame_count[i]][];
                
                // One line per part follows the header, and all of them are read first because
                // each line carries data for every frame.
                String[] partArr = new String[part_count[i]];
                for (int f = 0; f < part_count[i]; f++) {
                    partArr[f] = dis.readLine();
                }
                
                for (int f = 0; f < frame_count[i]; f++) {
                    tile_id[i][f] = new byte[part_count[i]];
                    ox[i][f] = new short[part_count[i]];
                    oy[i][f] = new short[part_count[i]];
                    for (int p = 0; p < part_count[i]; p++) {
                        line = partArr[p];
                        // Pipes become commas and spaces are dropped, so each frame takes three
                        // consecutive fields tile,ox,oy: in 3,10,-4|5,12,-4, frame 1 reads tile 5
                        // from d[3], ox 12 from d[4] and oy -4 from d[5].
                        line = line.replace("|", ",").replace(" ", "");
                        spl = line.split(";");
                        d = spl[0].split(",");
                        
                        // Static frames copy each part's frame-0 tile.
                        if (static_frames[i] == true && f != 0) {
                            tile_id[i][f][p] = tile_id[i][0][p];
                        }else{
                                tile_id[i][f][p] = (byte) Integer.parseInt(d[f * 3]);
                        }
                    
                        if(static_offsets[i] == false){

                            // Offsets are scaled by GLRenderer.ssu once here, so
                            // draw_animation_frame receives them in screen units; with ssu 2, an
                            // offset of 10 is stored as 20.
                            ox[i][f][p] =  (short)((short) Integer.parseInt(d[f * 3 + 1]) * GLRenderer.ssu);
                            oy[i][f][p] = (short)((short) Integer.parseInt(d[f * 3 + 2]) * GLRenderer.ssu);
                        }else{
                            ox[i][f][p] =0;
                            oy[i][f][p] = 0;
                        
                        }
                            
                     
                     }
                }
            }
            dis.close();
            
            // Runs setupSprite on the atlas only after all tiles have been added.
            setImage(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
      public final void setImage(TextureAtlas img) {
        this.img = img;
        this.img.setupSprite();
    }
      /**
       * Before switching, passes the previous atlas to the new atlas's getSprites and then sets up
       * the new one; with no previous atlas it behaves like setImage.
       */
      public final void forcesetImage(TextureAtlas img) {
          if (this.img != null){
              img.getSprites(this.img);
        }
        this.img = img;
        this.img.setupSprite();
        
        
    }

    /**
     * frame is a tile index into the per-tile arrays and WholeSprite, not an animation frame. The
     * tile's own flip flag picks the branch: a flipped tile moves right by (width - center_x)
     * scaled, any other moves left by center_x scaled. With ssu 2, width 20, center_x 5 and posx
     * 100, a flipped tile is drawn at 130 and an unflipped one at 90. Flipped tiles pass 64 as the
     * last drawImage argument, others pass 0.
     */
    public final void draw_frame(GraphicsGL g, int posx, int posy, int frame) {
         int tile_y =  (int) (posy - center_y[frame] * GLRenderer.ssu);
        if (flip[frame]) {
            posx = (int) (posx + ((width[frame] * GLRenderer.ssu) - center_x[frame] * GLRenderer.ssu));
           
            g.drawImage(img.WholeSprite.get(frame), posx, tile_y, 64);
        } else {
            posx = (int) (posx - center_x[frame] * GLRenderer.ssu);
            g.drawImage(img.WholeSprite.get(frame), posx, tile_y, 0);
        }
    }
     /**
      * Same placement as the other overload, except that the caller's mirrored flag replaces the
      * tile's flip flag.
      */
     public final void draw_frame(GraphicsGL g, int posx, int posy, int frame, boolean mirrored) {
         int tile_y =  (int) (posy - center_y[frame] * GLRenderer.ssu);
        if (mirrored) {
            posx = (int) (posx + ((width[frame] * GLRenderer.ssu) - center_x[frame] * GLRenderer.ssu));
           
            g.drawImage(img.WholeSprite.get(frame), posx, tile_y, 64);
        } else {
            posx = (int) (posx - center_x[frame] * GLRenderer.ssu);
            g.drawImage(img.WholeSprite.get(frame), posx, tile_y, 0);
        }
    }

    /**
     * offx and offy are added directly without the tile anchor, matching the pre-scaled part
     * offsets from load. When mirrored, the x offset is negated and the scaled tile width
     * subtracted, so the part sits to the left: posx 100, offx 10, width 20 and ssu 2 give 100 -
     * (10 + 40) = 50.
     */
    public final void draw_animation_frame(GraphicsGL g, int posx, int posy, int offx, int offy, int frame, boolean mirrored) {
        posy = posy + offy;
        if(mirrored){
             posx = (int)(posx - ((offx + (width[frame] * GLRenderer.ssu))));
        }else{
            posx = posx + offx;
        }
        // The XOR lets a tile stored as flipped be drawn unflipped when the whole sprite is
        // mirrored.
        if (flip[frame]^mirrored) {
           
            g.drawImage(img.WholeSprite.get(frame), posx,  posy, 64);
        } else {
            g.drawImage(img.WholeSprite.get(frame), posx,  posy, 0);
        }

    }
    /**
     * Anchored like draw_frame but mirror-aware: when mirrored, the tile is placed at posx -
     * (width - center_x) scaled, for example 100 - (40 - 10) = 70 with ssu 2, width 20 and
     * center_x 5. The drawImage flag again combines the tile's flip with mirroring by XOR.
     */
    public final void draw_static_animation_frame(GraphicsGL g, int posx, int posy, int frame, boolean mirrored) {
        int tile_y = (int) (posy - center_y[frame] * GLRenderer.ssu);
        if(mirrored){
             posx = (int)(posx - (( -center_x[frame] * GLRenderer.ssu+(width[frame] * GLRenderer.ssu))));
        }else{
            posx = (int) (posx - center_x[frame] * GLRenderer.ssu);
        }
        if (flip[frame]^mirrored) {
           
            g.drawImage(img.WholeSprite.get(frame), posx,  tile_y, 64);
        } else {
            g.drawImage(img.WholeSprite.get(frame), posx,  tile_y, 0);
        }

    }

}
