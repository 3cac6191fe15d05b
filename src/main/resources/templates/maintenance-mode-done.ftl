<#import "layout.ftl" as layout>
<@layout.page "Setup complete" "5; url=/">
  <p>Everything is ready. The server is loading the program; this page moves on in a few seconds.</p>
</@layout.page>
