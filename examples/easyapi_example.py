# Example Python plugin: uses the shared library as a script would.
# Load it through the settings list: add the line
#     examples/easyapi_example.py=
# to the [Plugins] section of configs/jmpxloader.ini in the program's folder, then start the program.
# Its menu item "Examples|Run easyapi example" reads and sets a DAC, acquires a frame, reads a pixel
# and calls a registered function by name.
from jarray import array, zeros
from javax.swing import JOptionPane
from cz.renvelin.jplugininterface import JPluginInterface
from cz.renvelin.jplugininterface.callbacks import MenuFuncInterface, PluginFuncInterface
from cz.renvelin.jplugininterface.structs import ExtFunctionInfo, ExtParamInfo, DataTypes
from cz.renvelin.pixelman.shared.buffersutils import AbstractParameter, DOUBLE, Parameters
from cz.renvelin.pixelman.shared.easyapi import DACs, Frame
from cz.renvelin.pixelman.shared.funccaller import FuncCaller

NAME = "easyapiexample"


class Twice(PluginFuncInterface):
    """The function item "Twice": one DOUBLE in, twice its value out."""
    def __init__(self, funcs):
        self.funcs = funcs

    def pluginFunc(self, userData, inData, outData):
        x = Parameters(inData, self.funcs, array([DOUBLE()], AbstractParameter)).getParams()[0].getDOUBLE()
        Parameters(array([DOUBLE(2 * x)], AbstractParameter)).setDataToPointer(self.funcs, outData)
        return 0


class RunExample(MenuFuncInterface):
    def __init__(self, funcs):
        self.funcs = funcs

    def menuFunction(self, menuParam):
        devID = self.funcs.mpxCtrlGetMpxsList()[0]
        lines = []

        # DAC 0 of chip 0: read it, set it one higher, read it back from the device
        dacs = DACs.create(devID)
        name = dacs.getDacName(0)
        old = dacs.getDAC(0, 0)
        dacs.setDAC(0, 0, old + 1)
        lines.append("DAC %s of chip 0: %d, set to %d, reads %d" % (name, old, old + 1, dacs.getDAC(0, 0, True)))

        # one frame of 0.1 s, then the first pixel of the last acquired frame
        self.funcs.mpxCtrlPerformFrameAcq(devID, 1, 0.1, 0, "")
        frame = Frame.getLastAcqFrame(devID)
        frame.lock()
        if frame.getType() == Frame.TYPE_DOUBLE:
            pixel = frame.getDouble(0)
        elif frame.getType() == Frame.TYPE_I16:
            pixel = frame.getShort(0)
        else:
            pixel = frame.getInt(0)
        lines.append("Frame %dx%d, pixel (0, 0): %s" % (frame.getWidth(), frame.getHeight(), pixel))
        frame.unlock()

        # a registered function, called by its plugin's and its own name
        result = FuncCaller.call(NAME, "Twice", 21.0).getParams()[0].getDOUBLE()
        lines.append("%s.Twice(21) = %s" % (NAME, result))

        self.funcs.logMsg(NAME, "; ".join(lines), 0)
        JOptionPane.showMessageDialog(None, "\n".join(lines), "easyapi example", JOptionPane.INFORMATION_MESSAGE)


class Main(JPluginInterface):
    def getPluginName(self):
        return NAME

    def getAPIVersion(self):
        return 222

    def initializePlugin(self, funcs, temporaryDirectory, nativeLibDirectory):
        self.funcs = funcs
        funcs.addFuncItem(ExtFunctionInfo(Twice(funcs), 1, 1,
                                          [ExtParamInfo(DataTypes.TYPE_DOUBLE, 1, "x")],
                                          [ExtParamInfo(DataTypes.TYPE_DOUBLE, 1, "2x")],
                                          NAME, "Twice", "Returns twice its input", 0, 0, 0))
        funcs.addMenuItem(NAME, "Run easyapi example", "Examples", RunExample(funcs), 0, zeros(1, 'l'), 0)
        return 0

    def startPlugin(self):
        pass

    def finalizePlugin(self):
        pass

    def setPluginsManagerInterface(self, pluginsManager):
        pass
