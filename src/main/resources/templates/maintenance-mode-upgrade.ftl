<#import "layout.ftl" as layout>
<@layout.page title="Database upgrade" refresh=(upgrading && !failure)?then("2; url=/maintenance-mode-upgrade", "")>
  <#if failure>
    <form method="post" action="/maintenance-mode-upgrade"><button type="submit">Retry</button></form>
  <#elseif upgrading>
    <p>The database is being upgraded. This page refreshes until it is done.</p>
  <#else>
    <p>The database schema is older than this version of the program.</p>
    <form method="post" action="/maintenance-mode-upgrade"><button type="submit">Upgrade</button></form>
  </#if>
</@layout.page>
