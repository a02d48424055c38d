/*
 * Turns one picture into a grid of 256×212 encoded bytes, twice, and writes each grid after a
 * 7-byte BSAVE header. The second grid is drawn two pixels further right, and the files end in
 * .s12 and .12s. main2 reads -smear and -wait through commandline, takes the file from the
 * arguments or a chooser, and opens a window whose cimg panel shows the decoded result. For each
 * pass it loads and shrinks the image, centres it on a black 256×212 canvas and refills the shared
 * arrays. convert2 then sets each 4-pixel block's two chroma values and each pixel's 5-bit Y,
 * decodes each row back to RGB for the preview, and bsave writes the bytes. ga must be filled
 * before any Y search.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class yjkconv {

  BufferedImage loadimage(File fff) throws Throwable {

      return ImageIO.read(fff);
  };


    void saveimage(BufferedImage img,File fff,String extention) {
      try {
          ImageIO.write(img, extention,fff);
      } catch(Exception e) {
          System.err.println("IMAGEIO.write: "+e);
      }
  };



/**
 * Any Throwable from main2, including image load and bsave errors, ends up in a message dialog
 * with no parent window.
 */
public static void main(String argument[]) {
  try {
      new yjkconv().main2(argument);
  } catch(Throwable e) {
    JOptionPane.showMessageDialog(null,e);
  };
};
/**
 * JFrame that keeps a reference to its panel, so main2 can reach the preview image after
 * launching.
 */
public class frame extends JFrame {
  public cimg framescr;
};

/**
 * Builds the preview window around a cimg of size w×h, so w and h must be set before run. main2
 * calls run directly on its own thread.
 */
class framelauncher implements Runnable {
  public void run(){
    cimg s=new cimg(w,h);
    JScrollPane jp1=new JScrollPane();
    jp1.setVerticalScrollBarPolicy(jp1.VERTICAL_SCROLLBAR_ALWAYS);
    jp1.setHorizontalScrollBarPolicy(jp1.HORIZONTAL_SCROLLBAR_ALWAYS);
    jp1.getViewport().add(s);
    jp1.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

    f=new frame();
    f.framescr=s;

    f.addKeyListener(s);

    f.add( jp1);
    f.resize(850,750);
    f.show();
    f.setDefaultCloseOperation(f.EXIT_ON_CLOSE);
  }
  frame f;
  int w;
  int h;
};

/**
 * Preview panel showing img scaled by zoom. All three size methods report the zoomed size plus
 * forcebar, so 256×212 at zoom 3 asks for 768×636. The key handlers are empty.
 */
public class cimg extends JPanel  implements KeyListener{
  BufferedImage img;
  public void keyPressed(KeyEvent e){};
  public void keyReleased(KeyEvent e){};
  public void keyTyped(KeyEvent e){};
  int w() { return img.getWidth();};
  int h() { return img.getHeight();};
  int zw() { return img.getWidth()*zoom;};
  int zh() { return img.getHeight()*zoom;};
  int zoom=3;



  public cimg(int www,int hhh) {
    img=new BufferedImage(www,hhh, BufferedImage.TYPE_INT_RGB);
  };
  int forcebar=0;
  public Dimension getMinimumSize(){  return new Dimension(zw()+forcebar,zh()+forcebar);};
  public Dimension getPreferredSize(){return new Dimension(zw()+forcebar,zh()+forcebar);};
  public Dimension getMaximumSize(){  return new Dimension(zw()+forcebar,zh()+forcebar);};
  /**
   * The casts need the panel to sit in a JViewport inside a JScrollPane, as framelauncher sets it
   * up. The image is drawn at the origin, and the viewport does the scrolling.
   */
  public void paint(Graphics g){
    super.paint(g);

    int sx=((JScrollPane)((JViewport)this.getParent()).getParent()).getHorizontalScrollBar().getValue();
    sx/=zoom;

    g.drawImage(img,0,0,zw(),zh(),null);
  };
};


/**
 * cmd_smear is how many extra pixels on each side of a block go into its chroma average. cmd_wait
 * is the number of milliseconds to sleep before exit in command-line mode.
 */
int cmd_smear=0;
int cmd_wait=0;

  /**
   * Takes "-smear N" and "-wait N" from any position and returns the other arguments in order. For
   * example, "-wait 500 a.png -smear 1" sets 500 and 1 and returns {"a.png"}. A flag with no value
   * after it throws, and so does a value that is not a number.
   */
  String[] commandline(String args[]){
    Vector<String> out=new Vector<String>();
    int p=0;
    while(p<args.length){
      if(args[p].equals("-smear")){ p++;cmd_smear=Integer.parseInt(args[p++]);continue;};
      if(args[p].equals("-wait")){ p++;cmd_wait=Integer.parseInt(args[p++]);continue;};
      out.add(args[p++]); ; continue;
    };
    String res[]=new String[out.size()];
    for(int i=0;i<out.size();i++) res[i]=out.get(i);
    return res;
  };
  /**
   * ga holds the gamma table, yjk the encoded bytes, rgb the packed source pixels and guirgb the
   * decoded preview colours. All are indexed [row][column].
   */
  int []ga;
  int [][]yjk;
  int [][]rgb;
  int [][]guirgb;
  cimg gui;
  BufferedImage srcimg;
  double statej;
  double statek;


  public void main2(String[]mainarg) throws Throwable {
    String[] args=commandline(mainarg);


    String srcfn="";

    if(args.length>0){
      srcfn=args[0];
    }else{
      // If the dialog is cancelled, getSelectedFile is null and srcfn becomes the text "null".
      JFileChooser fc=new JFileChooser("file");
      fc.setCurrentDirectory(new File( "." ));
      fc.showOpenDialog( null );
      srcfn=""+fc.getSelectedFile();
    };





    int vx, vy;

    vx=256;
    vy=212;

    framelauncher launcher=new framelauncher();
    launcher.w=vx;
    launcher.h=vy;
    launcher.run();
    gui=launcher.f.framescr;
    String path="";
    // Each pass reloads the source file, so pass 1 resizes from the original and not from pass 0's
    // canvas.
    for(int pass=0;pass<=1;pass++){
      File fin=new File(srcfn);
      srcimg=loadimage(fin);
      launcher.f.setTitle(fin.getName());

      // Halves with bilinear filtering until the image fits within 512×424. For example, 2000×1500
      // becomes 1000×750 and then 500×375.
      while(srcimg.getWidth()>vx*2 || srcimg.getHeight()>vy*2){
        int iw=srcimg.getWidth();
        int ih=srcimg.getHeight();
        BufferedImage newimage=new BufferedImage(iw/2,ih/2,BufferedImage.TYPE_INT_RGB);
        Graphics2D g=newimage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(srcimg,0,0,iw/2,ih/2,null);
        srcimg=newimage;
      };
      {
          // Shrinks to fit 256×212 while keeping the aspect ratio, but never enlarges. For
          // example, 500×375 becomes 256×192 and is drawn at y offset 10.
          int iw=srcimg.getWidth();
          int ih=srcimg.getHeight();
          if(iw>vx){ ih=ih*vx/iw; iw=vx; };
          if(ih>vy){ iw=iw*vy/ih; ih=vy; };
          BufferedImage newimage=new BufferedImage(vx,vy,BufferedImage.TYPE_INT_RGB);
          Graphics2D g=newimage.createGraphics();
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          // second pass is shifted two pixels to the right
          g.drawImage(srcimg,pass*2+(vx-iw)/2,(vy-ih)/2,iw,ih,null);
          // In pass 0 this blanks columns 254–255. In pass 1 it starts at x=256, past the edge.
          // Columns 0–1 of pass 1 stay black because a new TYPE_INT_RGB image starts at zero.
          g.setColor(Color.black);
          g.fillRect(vx-2+pass*2,0,2,vy);
          srcimg=newimage;

      };


      // The arrays are new for each pass, so the encoder starts from all-zero bytes.
      yjk=new int[vy][];
      for(int i=0;i<vy;i++) yjk[i]=new int[vx];
      guirgb=new int[vy][];
      for(int i=0;i<vy;i++) guirgb[i]=new int[vx];
      rgb=new int[vy][];
      for(int i=0;i<vy;i++) rgb[i]=new int[vx];

      // Must run before convert2, because findpixelY looks up its luma term in ga.
      ga=new int[256];
      for(int i=0;i<256;i++) ga[i]=ga(i);


      convert2();



      if(pass==0) path=srcfn+".s12"; else path=srcfn+".12s";
      bsave(path);
    };

    if(args.length>0){
      try {
        Thread.sleep(cmd_wait);
      }catch(Exception e) {
      }
      System.exit(0);
    }else{
      JOptionPane.showMessageDialog(null,"BSAVED: "+path);
    }
  }

  class Coord {
    Coord(){};
    Coord(int www,int hhh){ x=www;y=hhh; };
    int x;
    int y;
  };
  class integer {
    int value;
  };



  /**
   * Decodes every row again and copies it into the preview.
   */
  void show(){
    for(int y=0;y<yjk.length;y++){
      yjk2rgb(y);
      line2gui(y);
    };
  };
  void writew(OutputStream out,int b1) throws Exception {
      // Little-endian word. b1%256 is the low byte; write keeps only the low 8 bits of b1>>8.
      out.write(b1%256);
      out.write(b1>>8);
  };
  /**
   * Writes 7 header bytes and then 256×212 = 54272 data bytes, row by row. write keeps the low 8
   * bits of each int. A failure is logged and rethrown, which ends the run with main's dialog.
   */
  void bsave(String path) throws Exception {
    File fin=new File(path);
    try (FileOutputStream fs=new FileOutputStream(fin)) {
      int startvram=0;
      int endvram=startvram+(256*212);
      // BSAVE header: id byte, start address, end address, exec address
      fs.write(0xfe);
      int startadd=0;
      writew(fs,startadd);
      // The end address is 54271, written as bytes 0xFF, 0xD3.
      writew(fs,startadd+endvram-1);
      writew(fs,0);

      for(int y=0;y<212;y++)
        for(int x=0;x<256;x++)
          fs.write(yjk[y][x]);

    }catch(Exception e) {
      System.err.println("bsave:"+e);
      throw e;
    }
  };
  /**
   * Assumes the preview image has the same width as yjk, which holds because both come from vx.
   */
  void line2gui(int y) {
    for(int x=0;x<yjk[0].length;x++){
      gui.img.setRGB(x,y,guirgb[y][x]);
    };
    gui.repaint();
  };
  final static  int clip(int cc){
    if(cc<0) cc=0;
    if(cc>31) cc=31;
    return cc;
  };
  final static  int clip255(int cc){
    if(cc<0) cc=0;
    if(cc>255) cc=255;
    return cc;
  };
  /**
   * Mutable result holder. findpixelY and errblock also use it to pass back an error in r.
   */
  class RGB {
    int r;
    int g;
    int b;
  };
  /**
   * Y is the top 5 bits (0–31). Each chroma value is 6-bit two's complement: 3 bits from the first
   * byte, 2 from the second and the second byte's bit 2 weighted −32. For example, ia0=5 and ia1=6
   * give 5+16−32 = −11. With y=20, a=−11, b=0 the output is r=72, g=160, b=240, since each channel
   * is clipped to 0–31 and then multiplied by 8.
   */
  final static void yjk2rgb(int i,int ia0,int ia1,int ib0,int ib1,RGB irgb) {
    int y=(i&0xf8)>>3;
    int a=(ia0&7)+(ia1&3)*8-(ia1&4)*8;
    int b=(ib0&7)+(ib1&3)*8-(ib1&4)*8;
    irgb.r=clip(y+a)*256/32;
    irgb.g=clip(y+b)*256/32;
    irgb.b=clip((5*y-2*a-b)/4)*256/32;
  };

  /**
   * The four pixels of a block share the a pair at x+2 and x+3 and the b pair at x+0 and x+1. Only
   * Y is per pixel. The row width must be a multiple of 4.
   */
  void yjk2rgb(int y) {
    RGB rgb=new RGB();
    for(int x=0;x<yjk[0].length;x+=4){
      int a1=yjk[y][x+2];
      int a2=yjk[y][x+3];
      int b1=yjk[y][x+0];
      int b2=yjk[y][x+1];
      for(int i=0;i<=3;i++){
        yjk2rgb(yjk[y][x+i],a1,a2,b1,b2,rgb);
        guirgb[y][x+i]=rgb.r*256*256+rgb.g*256+rgb.b;
      };
    };
  };
  void convert(){
    for(int y=0;y<yjk.length;y++)  for(int x=0;x<yjk[0].length;x++) rgb[y][x]=srcimg.getRGB(x,y);
    for(int y=0;y<yjk.length;y++){
      for(int x=0;x<yjk[0].length;x+=4){
        convertblock(x,y);
      };
      yjk2rgb(y);
      line2gui(y);
    };

  };
  /**
   * If all four pixels are pure black, chroma stays zero. Otherwise it tries every 3-bit value of
   * all four fields, 4096 combinations, each scored by errblock. Because aa2 and bb2 cover bit 2,
   * this spans the full signed range. The strict < keeps the first minimum.
   */
  void convertblock(int x,int y) {
    boolean iszero=true;
    for(int i=0;i<4;i++){
      int r=(rgb[y][x+i] >> 16)&0xff;
      int g=(rgb[y][x+i] >> 8)&0xff;
      int b=(rgb[y][x+i] >> 0)&0xff;
      if(r!=0 || g!=0 || b!=0){
        iszero=false;
        break;
      };
    };
    int a1=0;
    int a2=0;
    int b1=0;
    int b2=0;
    RGB rgb=new RGB();
    if( ! iszero ){
      int mink=Integer.MAX_VALUE;
      for(int aa1=0;aa1<=7;aa1++)
      for(int aa2=0;aa2<=7;aa2++){
        for(int bb1=0;bb1<=7;bb1++)
        for(int bb2=0;bb2<=7;bb2++){
          int k=errblock(x,y,aa1,aa2,bb1,bb2,rgb);
          if(k<mink){
            a1=aa1;
            a2=aa2;
            b1=bb1;
            b2=bb2;
            mink=k;
          };
        };
      };
    };
    yjk[y][x+2]=a1;
    yjk[y][x+3]=a2;
    yjk[y][x+0]=b1;
    yjk[y][x+1]=b2;
    // findpixelY returns a multiple of 8, so OR-ing it leaves the chroma bits intact.
    for(int i=0;i<4;i++)  yjk[y][x+i]=yjk[y][x+i]|findpixelY(x+i,y,a1,a2,b1,b2,rgb);
  };
  int errblock(int x,int y,int a1,int a2,int b1,int b2,RGB rgb) {
    int 合計=0;
    for(int xx=0;xx<4;xx++){
      // findpixelY leaves the pixel error in rgb.r
      findpixelY(x+xx,y,a1,a2,b1,b2,rgb);
      合計+=rgb.r;
    };
    return 合計;
  };
  final static  int abs(int aa){
    if(aa<0) aa=-aa;
    return aa;
  };

    final static  double abs(double aa){
        if(aa<0) aa=-aa;
        return aa;
    };

  /**
   * Gamma 2.2 curve scaled to 0–255. For example, ga(128) = 55.
   */
  int ga(int i) {
    return (int)(Math.pow((double)i/255,2.2)*255);
  };
  /**
   * Tries the 32 Y values 0, 8, …, 248 with the block's chroma fixed. The score is the squared RGB
   * distance plus the squared, scaled difference of the gamma-mapped 299/587/114 luma. Decoded
   * channels are at most 248, so the ga indices stay in range. The lowest best Y wins ties, and
   * the best error is left in rgb.r.
   */
  int findpixelY(int x,int y,int a1,int a2,int b1,int b2,RGB rgb) {
    int best=Integer.MAX_VALUE;
    int r=(this.rgb[y][x] >> 16)&0xff;
    int g=(this.rgb[y][x] >> 8)&0xff;
    int b=(this.rgb[y][x] >> 0)&0xff;
    int bestj=0;
    for(int j0=0;j0<256;j0+=8){
      yjk2rgb(j0,a1,a2,b1,b2,rgb);
      int errpix1=
        (r-rgb.r)*(r-rgb.r)+
        (g-rgb.g)*(g-rgb.g)+
        (b-rgb.b)*(b-rgb.b)
      ;
      int lumadiff=ga[r]*299+ga[g]*587+ga[b]*114-( ga[rgb.r]*299+ga[rgb.g]*587+ga[rgb.b]*114 );
      lumadiff=lumadiff*3/333;
      int errpix2=errpix1+(lumadiff)*(lumadiff);
      if(errpix2<best){ bestj=j0; best=errpix2; };
    };
    rgb.r=best;
    return bestj;
  }
  /**
   * In convert2 this replaces the dithered Y that convertblock2 wrote, because the mask keeps only
   * bits 0–2.
   */
  void linemakeY(int y) {
   RGB rgb=new RGB();
    for(int x=0;x<yjk[0].length;x+=4)
      {
      int b1=yjk[y][x+0]&7;
      int b2=yjk[y][x+1]&7;
      int a1=yjk[y][x+2]&7;
      int a2=yjk[y][x+3]&7;
      // As in the decoder, x+2/x+3 hold the a pair, which feeds red, and x+0/x+1 the b pair,
      // which feeds green. Only the low 3 chroma bits are kept before OR-ing in the new Y.
      for(int i=x;i<x+4;i++)  yjk[y][i]=(yjk[y][i]&7)|findpixelY(i,y,a1,a2,b1,b2,rgb);
    };
  };
  /**
   * Works row by row and calls repaint after each one, so the preview fills in from the top during
   * conversion.
   */
  void convert2(){
    for(int y=0;y<yjk.length;y++)  for(int x=0;x<yjk[0].length;x++) rgb[y][x]=srcimg.getRGB(x,y);
    for(int y=0;y<yjk.length;y++){
      for(int x=0;x<yjk[0].length;x+=4){
        convertblock2(x,y);
      };
      linemakeY(y);
      yjk2rgb(y);
      line2gui(y);
    };
  };
  /**
   * Averages the pixels from x−cmd_smear to x+3+cmd_smear, and indexes outside the row are
   * skipped. With smear 1 at x=0, n=5. Take rr=200, gg=100, bb=50: y2=87, r=113>>3=14 and
   * g=13>>3=1, so a1=6, a2=1, b1=1 and b2=0. For any input, r and g stay within −20..24 and
   * −24..28, inside the signed 6-bit range.
   */
  void convertblock2(int x,int y) {
    int rr=0;
    int gg=0;
    int bb=0;
    int r=0;
    int g=0;
    int b=0;

    int n=0;
 for(int i=-cmd_smear;i<=3+cmd_smear;i++)
        {

      try{
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        rr+=r;
        gg+=g;
        bb+=b;
        n++;
      }catch(ArrayIndexOutOfBoundsException e){
      };
    };
    rr/=n;
    gg/=n;
    bb/=n;
    r=0;
    g=0;
    int y2=bb/2+rr/4+gg/8;
    r=rr-y2;
    g=gg-y2;
    r=r>>3;
    g=g>>3;

    int a1=r&7;
    int a2=(r>>3)&7;
    int b1=g&7;
    int b2=(g>>3)&7;
    yjk[y][x+2]=a1;
    yjk[y][x+3]=a2;
    yjk[y][x+0]=b1;
    yjk[y][x+1]=b2;

    for(int i=0;i<=3;i++){
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        n++;

        // checkerboard dither on the luminance
        int poly=(i+y)&1;
        // Adding 4 on alternate pixels rounds the 5-bit luminance up half a step in a
        // checkerboard. For example, pp=13 becomes 17, so its Y field is 2 instead of 1; 0xf8
        // drops the low 3 bits.
        int pp=b/2+r/4+g/8 +poly*4 ;

        yjk[y][x+i]=yjk[y][x+i]|((pp)&0xf8);
    };
  };
  /**
   * Like convert2, but the block chroma also passes through convertline3, which smooths it along
   * the row before Y is chosen.
   */
  void convert3(){
    for(int y=0;y<yjk.length;y++)  for(int x=0;x<yjk[0].length;x++) rgb[y][x]=srcimg.getRGB(x,y);
    for(int y=0;y<yjk.length;y++){
     for(int x=0;x<yjk[0].length;x+=4) blockmakeJK(x,y);
     convertline3(y);
     linemakeY(y);
     yjk2rgb(y);
     line2gui(y);
    };
  };
  /**
   * Same averaging as convertblock2 without smear. The mask 0xc0 keeps bits 6–7 of each byte and
   * rewrites bits 0–5.
   */
  void blockmakeJK(int x,int y) {
    int rr=0;
    int gg=0;
    int bb=0;
    int r=0;
    int g=0;
    int b=0;
    int n=0;

    for(int i=0;i<1;i++){
      try{
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        rr+=r;
        gg+=g;
        bb+=b;
        n++;
      }catch(ArrayIndexOutOfBoundsException e){
      };
    };
    for(int i=1;i<2;i++){
      try{
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        rr+=r;
        gg+=g;
        bb+=b;
        n++;
      }catch(ArrayIndexOutOfBoundsException e){
      };
    };
    for(int i=2;i<3;i++){
      try{
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        rr+=r;
        gg+=g;
        bb+=b;
        n++;
      }catch(ArrayIndexOutOfBoundsException e){
      };
    };
    for(int i=3;i<4;i++){
      try{
        r=(this.rgb[y][x+i] >> 16)&0xff;
        g=(this.rgb[y][x+i] >> 8)&0xff;
        b=(this.rgb[y][x+i] >> 0)&0xff;
        rr+=r;
        gg+=g;
        bb+=b;
        n++;
      }catch(ArrayIndexOutOfBoundsException e){
      };
    };


    rr/=n;
    gg/=n;
    bb/=n;
    int y2=bb/2+rr/4+gg/8;
    r=rr-y2;
    g=gg-y2;
    r=r>>3;
    g=g>>3;

    yjk[y][x+0]=(yjk[y][x+0]&0xc0)|(g&7);
    yjk[y][x+1]=(yjk[y][x+1]&0xc0)|((g>>3)&7);
    yjk[y][x+2]=(yjk[y][x+2]&0xc0)|(r&7);
    yjk[y][x+3]=(yjk[y][x+3]&0xc0)|((r>>3)&7);


  };
  /**
   * Largest allowed change in |Δj|+|Δk| from one block to the next within a row.
   */
  double md=4;
  /**
   * XOR 32 maps each 6-bit field to chroma+32 (0–63), then each block moves at most md from the
   * previous state. For example, A=40 and B=0 from state (32,0) give m=8 and e=0.5, so the new
   * state is (36,0) and is written as chroma 4. State resets to (32,0) on every row. The
   * fractional part carries over between blocks but is cut when written.
   */
  void convertline3(int y){
    statej=32;
    statek=0;
    for(int x=0;x<yjk[0].length;x+=4){
      int a1=yjk[y][x+2]&7;
      int a2=yjk[y][x+3]&7;
      a1=a1+a2*8;
      int b1=yjk[y][x+0]&7;
      int b2=yjk[y][x+1]&7;
      b1=b1+b2*8;

      int A=a1^32;
      int B=b1^32;

      // limit the chroma step per block to md
      double m=abs(A-statej)+abs(B-statek);
      double e=1;

      if(m>md) e=md/m;
      double newj=statej+e*(A-statej);
      double newk=statek+e*(B-statek);
      statej=newj;
      statek=newk;


      a1=((int)statej)^32;
      b1=((int)statek)^32;
      yjk[y][x+0]=(yjk[y][x+0]&0xc0)|(b1&7);
      yjk[y][x+1]=(yjk[y][x+1]&0xc0)|((b1>>3)&7);
      yjk[y][x+2]=(yjk[y][x+2]&0xc0)|(a1&7);
      yjk[y][x+3]=(yjk[y][x+3]&0xc0)|((a1>>3)&7);
    };
  };

  /**
   * Takes Y from bits 4–7 only, so Y is always even. For example, byte 0xF8 gives 30.
   */
  void OLDyjk2rgb(int y){
    for(int x=0;x<yjk[0].length;x+=4){
      int a1=yjk[y][x+2]&7;
      int a2=yjk[y][x+3]&3;
      int b1=yjk[y][x+0]&7;
      int b2=yjk[y][x+1]&3;
      a1=a1+a2*8-(yjk[y][x+3]&4)*8;
      b1=b1+b2*8-(yjk[y][x+1]&4)*8;
      for(int i=0;i<=3;i++){
        int Y=(yjk[y][x+i]&0xf0)>>3;
        int R=clip(Y+a1)*256/32;
        int G=clip(Y+b1)*256/32;
        int B=clip((5*Y-2*a1-b1)/4)*256/32;
        int rgb=R*256*256+G*256+B;
        guirgb[y][x+i]=rgb;
      };
    };
  };




/**
 * Writes 8·2·8·8 = 1024 chroma combinations, 16 bytes each, with the high nibble counting up. base
 * moves one row per group and, after 64 rows, wraps to the next 16-column band. Errors are only
 * logged.
 */
void testfill(){
  try{
  int base=0;

  for(int a2=0;a2<=7;a2++)
  for(int b2=0;b2<=7;b2+=4)
  for(int a1=0;a1<=7;a1++)
  for(int b1=0;b1<=7;b1++){
  for(int i=0;i<=15;i+=4) {
            int a1w=a1^4;
            int a2w=a2^4;
  yjk[base/0x100][(base+i+0)%0x100]=(i+0)*16+(b1&7) ;
  yjk[base/0x100][(base+i+1)%0x100]=(i+1)*16+(a1w&7);
  yjk[base/0x100][(base+i+2)%0x100]=(i+2)*16+(b2&7) ;
  yjk[base/0x100][(base+i+3)%0x100]=(i+3)*16+(a2w&7);
  a1=a1w^4;
  a2=a2w^4;
  };
  base+=256;
  if(base>=8192*2) base=base-8192*2+16;
  };
  }catch(Exception e){
    System.err.println("testfill:"+e);
  };
};


/**
 * Writes 512 groups on even rows, wrapping every 64 groups into the next 32-column band.
 */
void oldtestfill(){
  try{
  int base=0;

  for(int a2=0;a2<=7;a2++)
  for(int b2=0;b2<=7;b2+=4)
  for(int a1=0;a1<=7;a1++)
  for(int b1=0;b1<=7;b1+=2){
  for(int i=0;i<=15;i+=4) {
  yjk[base/0x100][(base+i+0)%0x100]=(i+0)*16+b1 ;
  yjk[base/0x100][(base+i+1)%0x100]=(i+1)*16+a1;
  yjk[base/0x100][(base+i+2)%0x100]=(i+2)*16+b2;
  yjk[base/0x100][(base+i+3)%0x100]=(i+3)*16+a2;
  };
  base+=256*2;
  if(base>=8192*4) base=base-8192*4+32;
  };
  }catch(Exception e){
    System.err.println("testfill:"+e);
  };
};

  /**
   * Solves the decoder's green equation for Y from the green channel alone. b is the low 3 bits of
   * x+0 plus 8 times those of x+1. For example, green 200 with b=11 gives Y=14.
   */
  void linemakeYfast(int y) {
    for(int x=0;x<yjk[0].length;x+=4){
      int b=(yjk[y][x+0]&7)+(yjk[y][x+1]&7)*8;
      for(int i=x;i<x+4;i++){
        int yy=(((rgb[y][i] >> 8)&0xff)>>3)-b;
        yjk[y][i]=(yjk[y][i]&7)|(yy*8);
      };
    };
  };



};
