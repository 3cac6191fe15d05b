<#import "layout.ftl" as layout>
<@layout.page "Search engine" "5; url=/maintenance-mode-workflow">
  <p>The search engine is not ready. Check <code>search.servers</code> in the configuration file and that the search engine is running. This page checks again every 5 seconds.</p>
</@layout.page>
