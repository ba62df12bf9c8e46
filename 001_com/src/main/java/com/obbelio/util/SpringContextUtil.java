package com.obbelio.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The Class SpringContextUtil.
 */

public class SpringContextUtil
{

  /** The context. */
  private static ApplicationContext context = null;

  /**
   * Get application context singleton instance.
   *
   * @return object instance of the spring ApplicationContext
   */
  public static synchronized ApplicationContext getApplicationContext()
  {
    // Built lazily from spring-config.xml on the classpath. The synchronized method keeps
    // concurrent first calls from creating two contexts.
    if (context == null)
      context =  new ClassPathXmlApplicationContext(new String[]{"/spring-config.xml"});

    return context;
  }

  /**
   * Get a bean in spring context from its name.
   *
   * @param beanName
   *          the bean name
   * @return the bean
   */
  public static Object getBean(String beanName)
  {
    return getApplicationContext().getBean(beanName);
  }

  /**
   * Default private constructor
   */
  private SpringContextUtil()
  {

  }
}
