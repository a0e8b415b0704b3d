/*
 * Container for one parsed XML reply: two name-to-value maps, a list of Vectors, three
 * name-to-type maps and a key mapping table bpPara. The put and add methods write into whichever
 * map or list the field currently holds, the getters hand back those same objects rather than
 * copies, and the setters replace them outright. The constructor fills every container with an
 * empty HashMap or ArrayList, and bpPara starts empty at its declaration, so a new instance can be
 * filled at once.
 */
package android.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 *<pre>
 * 描述：处理XML返回数据
 *</pre>
 */
@SuppressWarnings("unchecked")
public class DataObject
{
    /**
     * Each entry is one Vector passed to addSetList, kept in the order added; the raw generic
     * types here are why the class suppresses unchecked warnings.
     */
    List<Vector> setList;   //设置数据组(处理数据SET)
    Map<String, Object> handleValueMap;   //设置处理数据(处理数据MAP)
    Map<String, Object> basicValueMap;   //设置处理数据(处理数据MAP)
    Map<String, String> setColType;   //设置SET各列类型
    Map<String, String> basicValueType; //设置映射数据类型
    Map<String, String> handleValueType; //设置映射数据类型
    /**
     * 功能： 映射关系表
     */
    Map<String, String> bpPara = new HashMap<String, String>();

    public DataObject()
    {
        super();
        this.handleValueMap = new HashMap<String, Object>();
        this.basicValueMap = new HashMap<String, Object>();
        this.setColType = new HashMap<String, String>();
        this.setList = new ArrayList<Vector>();
        this.basicValueType = new HashMap<String, String>();
        this.handleValueType = new HashMap<String, String>();
    }
    
    /**
     * A repeated name replaces the earlier value, as HashMap.put does; the same holds for every
     * put method in this class.
     */
    public void putHandleValueMap(String name, Object object)
    {
        this.handleValueMap.put(name, object);
    }
    public void putBasicValueMap(String name, Object object)
    {
        this.basicValueMap.put(name, object);
    }
    public void addSetList(Vector<HashMap> setValue)
    {
        this.setList.add(setValue);
    }

    public void putHandleValueType(String key, String value)
    {
        this.handleValueType.put(key, value);
    }
    public void putBasicValueType(String key, String value)
    {
        this.basicValueType.put(key, value);
    }

    public void putSetColType(String key, String value)
    {
        this.setColType.put(key, value);
    }
    public void putBpPara(String key, String value)
    {
        this.bpPara.put(key, value);
    }
    public Map<String, Object> getHandleValueMap()
    {
        return handleValueMap;
    }

    /**
     * After a setter runs, later puts go into the supplied map, which the caller still shares;
     * passing null makes the matching put throw NullPointerException.
     */
    public void setHandleValueMap(Map<String, Object> handleValueMap)
    {
        this.handleValueMap = handleValueMap;
    }

    public Map<String, Object> getBasicValueMap()
    {
        return basicValueMap;
    }
    public void setBasicValueMap(Map<String, Object> basicValueMap)
    {
        this.basicValueMap = basicValueMap;
    }

    public List<Vector> getSetList()
    {
        return setList;
    }
    public void setSetList(List<Vector> setList)
    {
        this.setList = setList;
    }

    public Map<String, String> getSetColType()
    {
        return setColType;
    }
    public void setSetColType(Map<String, String> setColType)
    {
        this.setColType = setColType;
    }
    public Map<String, String> getBasicValueType()
    {
        return basicValueType;
    }
    public void setBasicValueType(Map<String, String> basicValueType)
    {
        this.basicValueType = basicValueType;
    }
    public Map<String, String> getHandleValueType()
    {
        return handleValueType;
    }
    public void setHandleValueType(Map<String, String> handleValueType)
    {
        this.handleValueType = handleValueType;
    }

    /**
     * 功能： 取得映射表
     * 参数： 无
     * 返回值： 映射表
     */
    public Map<String, String> getBpPara()
    {
        return bpPara;
    }

    /**
     * 功能： 设置映射表
     * 参数： bpPara -映射表
     * 返回值： 无
     */
    public void setBpPara(Map<String, String> bpPara)
    {
        this.bpPara = bpPara;
    }

}
