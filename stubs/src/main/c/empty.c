/* Stand-in for the plugins' native libraries (JEqualizationLib, ThsEqualizationLib, JFlasherLib):
   an empty shared object, so that the plugins' System.load succeeds; their natives are bound to
   the Java stand-ins in hoststub by the agent. */
