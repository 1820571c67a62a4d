/*
 * Draws a tile-matching board game in a Swing panel. Each tile face is an SVG resource that is
 * rendered once into a per-type image sized to fit the panel, then drawn at each active tile's
 * position on every repaint. A background thread requests a repaint every 100 ms, and
 * paintComponent shows either the board or a grid of remaining tiles, chosen by screenid. The
 * layout values are static and shared; calc_size recomputes them and pushes them into the game's
 * stones. Game state is reread from Main.my_game on each call, and diagrams must be loaded before
 * set_size renders them.
 */
package sybelix;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import common.loadsave;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public final class svgpanel
extends JPanel
{
final static int fxmax=32;
final static int fymax=24;
final static int fzmax=8;
final static int wxoff=128,wyoff=128;
/**
 * Unscaled sizes: the tile image, the grid step per column and row, and the shift per stacking
 * layer.
 */
final static int wbreite=125,whoehe=175,wdx=50,wdy=75,wdzx=25,wdzy=25,woverlap=-2;
final static int rand=16;

/**
 * Scaled values written by calc_size and shared by every instance of this class.
 */
static int breite,hoehe,xoff=rand,yoff=rand,dx,dy,dzx=25,dzy=25,overlap;
static int panelx,panely,screenid,sxmax=2056,symax=2256;
public static final long serialVersionUID = 0;

Thread     refresh;
/**
 * Index of the stone under attention, or -1 for none; zeige_brett compares it with stone indices.
 */
int        aktstein=-1;
int        numpics=game.fmax;

SVGUniverse svgu=new SVGUniverse();
/**
 * These arrays are indexed by tile type, so get_typ must stay below game.fmax.
 */
SVGDiagram dia[]=new SVGDiagram[numpics];
BufferedImage bild[]=new BufferedImage[numpics];
Graphics2D bg2[]=new Graphics2D[numpics];
URI uri[]=new URI[numpics];

Image alpha=hole_ima("alpha.png");
Image drago=hole_ima("drache0.png");
Color hili=new Color(192,255,255,80);
Color show=new Color(255,192,0,40);

static Color bgcolor=new Color(0,0,64); 
Font font=new Font("arial",Font.BOLD,14);

game p_game;

public svgpanel()
{
super();
           setPreferredSize(new Dimension(1024,768));
           for (int i=0;i<numpics;i++) hole_bild(i,"/bilder/kanji_"+i+".svg");

   set_size(1016,740);
   screenid=0;

// repaints the panel every 100 ms until refresh is cleared or the thread is interrupted
refresh = new Thread()
   {
   public void run()
   { 
   while(refresh != null)
      {     
      repaint();
      try
         {
         Thread.sleep(100);
         }
      catch (InterruptedException ex)
            {
            break;
            }
      }
   }
};
refresh.start();
}



public void paintComponent(Graphics g)
{
           g.setColor(bgcolor);
           g.fillRect(0,0,sxmax,symax);
           // While tiles remain, the alpha image fills the board area; otherwise drago fills the
           // panel below a 28-pixel strip.
           if (Main.my_game.rest>0) g.drawImage(alpha,0,0,sxmax,symax,this);
              else g.drawImage(drago,0,28,panelx,panely-28,this);

Graphics2D g2=(Graphics2D)g;
           
           g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
           g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
           g2.setFont(font);
           if (screenid==0) zeige_brett(g2);   
              else zeige_reststeine(g2);   
}




void zeige_brett(Graphics2D g)
{
p_game=Main.my_game;
int        k=0;

           g.setColor(Color.WHITE);
           g.drawString(Main.langdef.get("RESTSTEINE")+": "+p_game.rest+
                 "         "+Main.langdef.get("ZEIT")+": "+p_game.zeit+
                 "         "+p_game.meldung,rand,rand+8);

           // Stones are drawn in pliste order, so later entries overlap earlier ones.
           for (int i=0;i<game.cmax;i++)
           {
           k=p_game.pliste[i];
           if (p_game.stein[k].is_aktiv())
              {
              // Stone coordinates are relative to the rand margin.
              int sx=p_game.stein[k].get_x()+rand;
              int sy=p_game.stein[k].get_y()+rand;
              
              g.drawImage(bild[p_game.stein[k].get_typ()],sx,sy,this);
                     
              // The hint highlight takes precedence; the free-tile highlight shows only for the
              // selected stone.
              if (p_game.show_zugliste && p_game.zliste.in_liste(k)>=0) 
                 {
                 g.setColor(hili);
                 g.fillRect(sx,sy,2*dx,2*dy);                  
                 }  
              else if (Main.showfree && aktstein==k && p_game.ist_frei(k)) 
                      {
                      g.setColor(show);
                      g.fillRect(sx,sy,2*dx,2*dy);                  
                      }           
              }
           }
}



void zeige_reststeine(Graphics2D g)
{
           g.setColor(Color.WHITE);
           g.drawString(Main.langdef.get("RESTSTEINE"),rand,rand+8);
int        k=0,ix=rand,iy=rand+16;

p_game=Main.my_game;

           for (int i=0;i<game.cmax;i++)
           {
           k=p_game.tliste[i];
           if (p_game.stein[k].is_aktiv())
              {
              g.drawImage(bild[p_game.stein[k].get_typ()],ix,iy,this);
              // Each tile takes 2*dx; a new row starts when the next tile would pass panelx.
              ix+=2*dx; if (ix+2*dx>panelx) {ix=rand;iy+=2*dy;}
              }
           }
}



public void set_screen(int nr){screenid=nr;}

public int get_screen(){return screenid;}

public void set_aktstein(int nr){aktstein=nr;}

/**
 * Returns the active stone under the point with the highest get_iz, keeping the first one found on
 * a tie, or -1 when none is hit.
 */
public int calc_maus(int ix, int iy)
{
int k=-1;

p_game=Main.my_game;

    for (int i=0;i<game.cmax;i++) 
       if (p_game.stein[i].is_aktiv() && p_game.stein[i].geklickt(ix-rand,iy-rand)) 
          {
          if (k<0) k=i;
             else if (p_game.stein[i].get_iz()>p_game.stein[k].get_iz()) k=i;
          }
return k;
}



final Image hole_ima(String filnam)
{
Image      myima=null;
          
	try{myima=ImageIO.read(getClass().getResource("/bilder/"+filnam));}
      catch (Exception e){System.out.println(filnam+" not found or valid");}
	return myima;
}



public void hole_bild(int id, String filnam)
{
loadsave   fh=new loadsave();
StringReader reader=new StringReader(fh.get_ressource(filnam));

             // Each diagram is registered in the shared universe under the name tile plus its id,
             // which is why set_tileset clears the universe before reloading.
             dia[id]=svgu.getDiagram(svgu.loadSVG(reader,"tile"+id));
             uri[id]=dia[id].getXMLBase();
         
             reader.close();
}



public void set_size(int ix, int iy)
{
int        i=0;

           calc_size(ix,iy);
           for (i=0;i<numpics;i++)
           {
           try 
              {
              // The buffer keeps the unscaled size, while the viewport uses breite by hoehe, so
              // the scaled tile occupies its top-left part.
              bild[i]=new BufferedImage(wbreite,whoehe,BufferedImage.TYPE_INT_ARGB_PRE);
              bg2[i]=(Graphics2D)bild[i].getGraphics();
              
              bg2[i].setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
              dia[i].setIgnoringClipHeuristic(true);
              dia[i].setDeviceViewport(new Rectangle(0,0,breite,hoehe));
              dia[i].render(bg2[i]);
              }
           catch (SVGException e) {System.out.println("Fehler bei Bild "+i);}
           }
}            



public void calc_size(int ixmax, int iymax)
{
double     fac,facy;

p_game=Main.my_game;

           panelx=ixmax; panely=iymax;
int        cxmax=p_game.get_xmax(),cymax=p_game.get_ymax(),czmax=p_game.get_zmax();

       // Example: with xmax 15, ymax 8 and zmax 5, sxmax is 16*50+125+48=973 and symax is
       // 9*75+125+48=848; for a 1016 by 740 panel, fac becomes 740/848, about 0.873, giving breite
       // 109, hoehe 152, dx 43 and dy 65.
       sxmax=(cxmax+1)*wdx+czmax*wdzx+3*rand;
       symax=(cymax+1)*wdy+czmax*wdzy+3*rand;
           // scale factor that fits the whole board into the panel
           fac=(double)panelx/sxmax; 
           facy=(double)panely/symax; 
           if (fac>facy) fac=facy;

           breite=(int)(fac*wbreite);
           hoehe=(int)(fac*whoehe);
           dx=(int)(fac*wdx);
           dy=(int)(fac*wdy);
           dzx=(int)(fac*wdzx);
           dzy=(int)(fac*wdzy);
           overlap=(int)(fac*woverlap);

           xoff=(int)(fac*czmax*wdzx)+rand;
           yoff=(int)(fac*czmax*wdzy)+rand;
           
           // Every stone gets the same scaled sizes, so its positions and click tests match the
           // rendered images.
           for (int i=0;i<game.cmax;i++) p_game.stein[i].set_sizes(dx,dy,dzx,dzy);
}



public void set_bg(int id)
{
           // Any id other than 1 to 3 restores the default dark blue.
           switch (id)
               {
               case 1:  bgcolor=new Color( 64,0,0); break;
               case 2:  bgcolor=new Color(160,160,128); break;
               case 3:  bgcolor=new Color(64,96,32); break;
               default: bgcolor=new Color(0,0,64); break;
               }
}



public void set_tileset(int id)
{
svgu.clear();
String     sid="kanji_";

           // Unknown ids fall back to the kanji set.
           switch (id)
              {
              case 1:  sid="mornsun_"; break;
              case 2:  sid="blumen_"; break;
              case 3:  sid="granat_"; break;
              case 4:  sid="maritim_"; break;
              case 5:  sid="wappen_"; break;

              default: sid="kanji_"; break; 
              }

           for (int i=0;i<numpics;i++) hole_bild(i,"/bilder/"+sid+i+".svg");
           // Re-renders the new set at the current panel size.
           set_size(panelx,panely);
}
}
