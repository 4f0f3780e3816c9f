/*
 * Holds a named group of plot lines and shape objects that can be shown or hidden.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.util.ArrayList;

public class PlotLayer
{
   public ArrayList<PlotLine>   lines=new ArrayList<PlotLine>();
   public ArrayList<PlotObject> objects=new ArrayList<PlotObject>();

   public String name="";
   public boolean visible=true;

   public int clrIdx=0;

   public PlotLayer() 
   {}

   public PlotLayer(String name)
   {
      this.name=name;
   }

   /**
    * Resets clrIdx to 0 and empties both lists, but keeps the name and visibility.
    */
   void clear()
   {
      clrIdx=0;
      lines.clear();
      objects.clear();
   }

}
