/*
 * Reads the static network settings from /etc/staticip.conf into public fields once, when the
 * object is constructed. Each line is split at its first equals sign, and known keys set the
 * matching field while unknown keys are ignored. If the file can't be read, the fields keep their
 * defaults (DHCP enabled, empty strings) or whatever was read before the failure.
 */
package com.quanetra.config;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;

public class ConfigInfo
{
  private final Logger logger = LoggerFactory.getLogger(ConfigInfo.class);

  public boolean DHCPEnabled = true;
   public String IPAddress = "";
   public String   SubnetMask = "";
   public String   Gateway = "";
   public String   DNS1 = "";
   public String   DNS2 = "";

   public ConfigInfo()
   {
      try
      {
         FileReader fr = new FileReader("/etc/staticip.conf");
         BufferedReader br = new BufferedReader(fr);
         String line = br.readLine();
         while (line != null)
         {
            // Grab the key = value pair
            String key = "";
            String value = "";
            int seperatorIndex = line.indexOf('=');
            // Skips lines with no equals sign and lines with an empty key, such as =x.
            if (seperatorIndex <= 0)
            {
               // found a bad line, keep going
               line = br.readLine();
               continue;
            }

            key = line.substring(0, seperatorIndex);
            // Everything after the first equals sign is the value and nothing is trimmed, so
            // GATEWAY=a=b sets a=b, while a key written with spaces around it matches nothing.
            value = line.substring(seperatorIndex + 1);

            // Set our values
            if (key.equals("DHCP"))
            {
               // Any value other than exactly ENABLED turns DHCP off.
               if (value.equals("ENABLED"))
                  DHCPEnabled = true;
               else
                  DHCPEnabled = false;
            }
            else if (key.equals("IP"))
            {
               IPAddress = value;
            }
            else if (key.equals("SUBNETMASK"))
            {
               SubnetMask = value;
            }
            else if (key.equals("GATEWAY"))
            {
               Gateway = value;
            }
            else if (key.equals("DNS1"))
            {
               DNS1 = value;
            }
            else if (key.equals("DNS2"))
            {
               DNS2 = value;
            }
            line = br.readLine();
         }

         br.close();
      }
      catch (Exception e)
      {
         logger.error("Failed to get config info from /etc/staticip.conf: " + e.getMessage(), e);
      }

   }
}
