package rennevik.comapp;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import rennevik.app.Log;

import org.w3c.dom.Element;

public abstract class ModuleConfig implements Serializable {
	private static final long serialVersionUID = 948399506230180694L;

	protected ModuleConfig() {
	}

	@SuppressWarnings("unused")
	public ModuleConfig(Element e) {
		throw new RuntimeException("Subclass must override this constructor");
	}

	public final Module<?> generateModule() {
		ClassLoader class_loader= ClassLoader.getSystemClassLoader();
		String config_classname = this.getClass().getName();
		
		Class<? extends Module<?>> module_class;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Module<?>> _module_class = (Class<? extends Module<?>>) class_loader.loadClass(config_classname.substring(0, config_classname.length()-6)+"Module"); //REMOVE LAST SIX LETTERS TO GET ABSTRACTED NAME
			module_class = _module_class;
		} catch (ClassNotFoundException e) {
			Log.write(e);
			return null;
		}

		//Do validation checks on the module class

		//Check if class is synthetic (e.g. Lambda Expressions ), we don't support those
		if (module_class.isSynthetic()) return null; //You cannot instantiate a class that doesn't provide a valuable constructor, returning null

		//Check if class is a primitive class (e.g. int)
		if (module_class.isPrimitive()) return null; //You cannot instantiate a class that doesn't provide a valuable constructor, returning null	

		//Check if class is an interface that is why is not instantiable at all
		if (module_class.isInterface()) return null; //You cannot instantiate an interface

		//Check if class is an enum, enums are objects and need different instantiation:
		if (module_class.isEnum()) return null;

		//Check if class is an array, we don't support those as well
		if (module_class.isArray()) return null;

		//trying to instantiate the class
		Constructor<? extends Module<?>> constructor;
		try {
			constructor = module_class.getConstructor(this.getClass());
		} catch (NoSuchMethodException | SecurityException e) {
			Log.write(e);
			return null;
		}

		//TRY TO RUN CONSTRUCTOR OBJECT
		try {
			return constructor.newInstance(this);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			Log.write(e);
			return null;
		}

	}
}
