/*
 * Plain data holder for a device node: tree links, names, model number, on/off state, and a camera
 * DID and password; toString prints only the name and model number.
 */
package com.fenbevel.ceres.whs;

public class ItemModel {
    public String id, parent, child, bind, nodeid;// 节点ID，父节点ID，子節點ID，绑定节点ID，nodeid 
    public String busname,name;						// Bus Name , Name
    public String fullmodelno;					// 完整型号
    public boolean stateOnOff;					// 狀態On/Off
    //WHS
    public String did;							//did
    public String password;						//password
    @Override
    public String toString() {
        return "name = " + name + ", " +
                "fullmodelno = " + fullmodelno ;
    }
}
