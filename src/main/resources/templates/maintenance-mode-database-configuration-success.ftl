<#import "layout.ftl" as layout>
<@layout.page "Continuing" "0; url=/maintenance-mode-workflow">
  <p><a href="/maintenance-mode-workflow">Continue</a></p>
</@layout.page>
