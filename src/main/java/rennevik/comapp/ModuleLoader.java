/*
 * Resolves a snake_case module name to a configuration class and builds an instance of it by
 * reflection. The constructor rejects null and validates the name, and buildModuleClassName
 * validates it again before turning it into a CamelCase class name. generateModuleConfig loads
 * "rennevik.comapp_modules.<name>.<ClassName>Config" through the system class loader and calls its
 * constructor that takes an XML Element. Every failure along that path ends in null rather than an
 * exception.
 */
package rennevik.comapp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import rennevik.app.Log;

import org.w3c.dom.Element;

public class ModuleLoader{
  
  /**
   * matches() must cover the whole name, so only lowercase letters are allowed, with single
   * underscores between them: "load_balancer" passes, while "_load", "load_" and "load__balancer"
   * fail.
   */
  public static final String NAME_CHECK = "^[a-z](_?[a-z])*";
  private final String      module_name;
  
  public
  ModuleLoader(String module_name){
    if(module_name == null) throw new NullPointerException();
    this.module_name = module_name;
    checkModuleName();
  }
  
  public String getModuleName(){
    return module_name;
  }
  
  
  /**
   * Builds and returns the according module configuration for the given XML element.
   * Returns null if any error occurred.
   */
  @SuppressWarnings("unchecked")
  public ModuleConfig generateModuleConfig(Element xml_element){
    
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Class<? extends ModuleConfig> module_config_class;
    
    try{
      // For "load_balancer" this loads rennevik.comapp_modules.load_balancer.LoadBalancerConfig;
      // a missing class yields null without logging.
      module_config_class = (Class<? extends ModuleConfig>) cl.loadClass(
          "rennevik.comapp_modules."+module_name+"."+buildModuleClassName()+"Config");
    }catch(ClassNotFoundException e){return null;}
    
    if(module_config_class.isSynthetic()||module_config_class.isPrimitive()||
       module_config_class.isInterface()||module_config_class.isEnum()||
       module_config_class.isArray()){return null;}
    
    Constructor<? extends ModuleConfig> constructor;
    
    try{
      constructor = module_config_class.getConstructor(Element.class);
    }catch(NoSuchMethodException|SecurityException e){
      Log.write(e);
      return null;
    }
    
    try{
      return constructor.newInstance(xml_element);
    }catch(InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e){
      Log.write(e);
      return null;
    }
    
  }
  
  // Converts the snake_case module name into a CamelCase class name
  public String buildModuleClassName(){
    checkModuleName();
    StringBuilder class_name = new StringBuilder();
    String s;
    for(int i=0; i<module_name.length(); i++){
      s = module_name.substring(i, i+1);
      if(i==0){
        s = s.toUpperCase();
      }else if(s.equals("_")){
        // ++i steps past the underscore and upper-cases the letter after it; the pattern
        // guarantees that letter exists, so "load_balancer" becomes "LoadBalancer" without going
        // out of bounds.
        s = module_name.substring(++i, i+1).toUpperCase();
      }
      class_name.append(s);
    }
    return class_name.toString();
  }
  
  public void checkModuleName(){
    // The length check adds a rule the pattern lacks: "ab" matches the pattern but is rejected
    // here.
    if(module_name.length() < 3) throw new IllegalArgumentException("Module name is too short");
    if(!module_name.matches(NAME_CHECK)) throw new IllegalArgumentException("Module name contains invalid characters");
  }
  
}
