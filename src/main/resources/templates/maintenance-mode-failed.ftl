<#import "layout.ftl" as layout>
<@layout.page "Setup failed">
  <p>The setup with the superuser credentials in the configuration file failed. The server log says why; correct the configuration and restart the server.</p>
</@layout.page>
