package cz.renvelin.pixelman.shared.plot2D;

// plot2d control window callback interface
public interface Plot2DInterface
{
        // cross ID definitions for callback function
        final int CBUI_X=0,CBUI_Y=1;
        // checkbox ID definitions for callback function
        final int CBUI_AUTOX=2,CBUI_AUTOY=3,CBUI_CLEAR=4;

        /**
         * cbMode is one of the CBUI_ constants above.
         */
        public void callback(int cbMode);
}
